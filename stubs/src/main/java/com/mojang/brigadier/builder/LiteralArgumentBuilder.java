/* Stand-in of Brigadier's LiteralArgumentBuilder (not the real library): a fixed word. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        // A wrong word moves the cursor past it; Brigadier's literal node leaves the cursor
        // unmoved.
        if (!reader.readUnquotedString().equals(literal)) {
            throw new CommandSyntaxException("Incorrect argument for command");
        }
        return null;
    }
}
