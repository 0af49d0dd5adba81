/*
 * Stand-in of Minecraft's ChunkSerializer (not the real game): a chunk as NBT in the game's layout:
 * Status, sections with paletted block_states (4 or more bits an entry, no entry split between
 * longs) and biomes, block_entities, Heightmaps and, for a proto chunk not yet full, entities.
 */
package net.minecraft.world.level.chunk.storage;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkSerializer {
    public static CompoundTag m_63454_(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        CompoundTag tag = new CompoundTag();
        // DataVersion is fixed here; the game writes its own current data version.
        tag.m_128405_("DataVersion", 3465);
        tag.m_128405_("xPos", pos.f_45578_);
        tag.m_128405_("yPos", level.m_151560_());
        tag.m_128405_("zPos", pos.f_45579_);
        tag.m_128356_("LastUpdate", level.m_46467_());
        tag.m_128359_("Status", chunk.m_6415_().getName());
        Registry<Biome> biomes = chunk.biomeRegistry();
        ListTag sections = new ListTag();
        for (int i = 0; i < chunk.m_7103_().length; i++) {
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) chunk.m_151568_(i));
            PalettedContainer<BlockState> states = chunk.m_7103_()[i].m_63019_();
            // Palette entries hold only each block's Name, so state properties are dropped; the
            // game also writes a Properties compound per state.
            section.m_128365_("block_states", writePalette(states.values(), states::get,
                    state -> state.m_60734_().id()));
            // Only the biome at the section's corner is saved, as a one-entry palette; the game
            // saves the section's whole biome container.
            Holder<Biome> biome = chunk.m_7103_()[i].m_187996_().m_63087_(0, 0, 0);
            section.m_128365_("biomes", writePalette(List.of(biome), index -> biome, biomes::getKey));
            sections.add(section);
        }
        tag.m_128365_("sections", sections);
        if (chunk.m_6332_()) {
            tag.putByte("isLightOn", (byte) 1);
        }
        ListTag blockEntities = new ListTag();
        for (BlockPos blockPos : chunk.m_5928_()) {
            CompoundTag blockEntity = chunk.m_8051_(blockPos);
            if (blockEntity != null) {
                blockEntities.add(blockEntity);
            }
        }
        tag.m_128365_("block_entities", blockEntities);
        if (chunk instanceof ProtoChunk proto && proto.m_6415_() != ChunkStatus.f_62326_) {
            ListTag entities = new ListTag();
            entities.addAll(proto.m_63293_());
            tag.m_128365_("entities", entities);
        }
        CompoundTag heightmaps = new CompoundTag();
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.m_6890_()) {
            if (chunk.m_6415_().m_62500_().contains(entry.getKey())) {
                heightmaps.m_128365_(entry.getKey().m_64294_(), new LongArrayTag(entry.getValue().m_64239_().clone()));
            }
        }
        tag.m_128365_("Heightmaps", heightmaps);
        // Block and fluid ticks, post-processing, structures, inhabited time and section light are
        // left out, all of which the game writes.
        return tag;
    }

    private static <T> CompoundTag writePalette(List<T> palette, java.util.function.IntFunction<T> values,
            java.util.function.Function<T, ResourceLocation> ids) {
        CompoundTag tag = new CompoundTag();
        ListTag names = new ListTag();
        Map<T, Integer> indices = new IdentityHashMap<>();
        for (T value : palette) {
            indices.put(value, indices.size());
            CompoundTag name = new CompoundTag();
            name.m_128359_("Name", ids.apply(value).toString());
            names.add(name);
        }
        tag.m_128365_("palette", names);
        if (palette.size() > 1) {
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            int perLong = 64 / bits;
            long[] data = new long[(4096 + perLong - 1) / perLong];
            for (int i = 0; i < 4096; i++) {
                data[i / perLong] |= (long) indices.get(values.apply(i)) << (i % perLong * bits);
            }
            tag.m_128365_("data", new LongArrayTag(data));
        }
        return tag;
    }

    public static ProtoChunk m_188230_(ServerLevel level, PoiManager poi, ChunkPos pos, CompoundTag tag) {
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        LevelChunkSection[] sections = new LevelChunkSection[level.m_151559_()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = ChunkAccess.emptySection(biomes);
        }
        ListTag sectionList = tag.m_128437_("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sectionList.size(); i++) {
            CompoundTag section = sectionList.m_128728_(i);
            int index = section.m_128451_("Y") - level.m_151560_();
            if (index < 0 || index >= sections.length) {
                continue;
            }
            CompoundTag states = section.m_128469_("block_states");
            ListTag palette = states.m_128437_("palette", Tag.TAG_COMPOUND);
            // Each block is read back as the default state of its named block, with no Properties,
            // unlike the game, which decodes the full state.
            PalettedContainer<BlockState> container = new PalettedContainer<>(
                    Blocks.byId(new ResourceLocation(palette.m_128728_(0).m_128461_("Name"))).m_49966_());
            long[] data = states.m_128467_("data");
            if (palette.size() > 1) {
                int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
                int perLong = 64 / bits;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            int entry = y << 8 | z << 4 | x;
                            int id = (int) (data[entry / perLong] >>> (entry % perLong * bits) & ((1L << bits) - 1));
                            container.m_63127_(x, y, z, Blocks.byId(new ResourceLocation(
                                    palette.m_128728_(id).m_128461_("Name"))).m_49966_());
                        }
                    }
                }
            }
            Holder<Biome> biome = biomes.getHolder(new ResourceLocation(section.m_128469_("biomes")
                    .m_128437_("palette", Tag.TAG_COMPOUND).m_128728_(0).m_128461_("Name")));
            sections[index] = new LevelChunkSection(container,
                    new PalettedContainer<>(biome != null ? biome : biomes.getHolder(Biome.PLAINS)));
        }
        // A ProtoChunk comes back whatever the stored status, whereas the game turns a finished
        // chunk into a LevelChunk wrapped in an ImposterProtoChunk.
        ProtoChunk chunk = new ProtoChunk(pos, UpgradeData.f_63320_, sections, level, biomes, null);
        ChunkStatus status = ChunkStatus.byName(tag.m_128461_("Status"));
        chunk.m_7150_(status);
        chunk.m_8094_(tag.m_128451_("isLightOn") != 0);
        CompoundTag heightmaps = tag.m_128469_("Heightmaps");
        for (Heightmap.Types type : status.m_62500_()) {
            if (heightmaps.m_128425_(type.m_64294_(), Tag.TAG_LONG_ARRAY)) {
                chunk.m_6511_(type, heightmaps.m_128467_(type.m_64294_()));
            }
        }
        ListTag blockEntities = tag.m_128437_("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            chunk.m_5604_(blockEntities.m_128728_(i));
        }
        ListTag entities = tag.m_128437_("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            chunk.addEntity(entities.m_128728_(i));
        }
        chunk.m_8092_(false);
        return chunk;
    }
}
