/* Stand-in of Minecraft's LevelHeightAccessor (not the real game): a world's vertical extent in blocks and sections. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    default int m_151559_() {
        return (m_151558_() >> 4) - m_151560_();
    }

    default int m_151560_() {
        return m_141937_() >> 4;
    }

    default int m_151568_(int sectionIndex) {
        return sectionIndex + m_151560_();
    }

    /** The index in a chunk's section array of the section holding block y. */
    default int m_151564_(int y) {
        return (y >> 4) - m_151560_();
    }
}
