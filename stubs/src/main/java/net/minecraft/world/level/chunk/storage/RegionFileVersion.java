/* Stand-in of Minecraft's RegionFileVersion (not the real game): how a stored chunk is compressed. */
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class RegionFileVersion {
    private interface Wrapper<T> {
        T wrap(T stream) throws IOException;
    }

    /**
     * The game wraps the gzip and deflate streams in buffered streams as well; here both are used
     * bare, while the uncompressed version passes streams through in both.
     */
    public static final RegionFileVersion VERSION_GZIP = new RegionFileVersion(1, GZIPInputStream::new, GZIPOutputStream::new);
    public static final RegionFileVersion f_63744_ = new RegionFileVersion(2, InflaterInputStream::new, DeflaterOutputStream::new);
    public static final RegionFileVersion VERSION_NONE = new RegionFileVersion(3, in -> in, out -> out);

    private final int id;
    private final Wrapper<InputStream> input;
    private final Wrapper<OutputStream> output;

    private RegionFileVersion(int id, Wrapper<InputStream> input, Wrapper<OutputStream> output) {
        this.id = id;
        this.input = input;
        this.output = output;
    }

    public static RegionFileVersion m_63756_(int id) {
        for (RegionFileVersion version : new RegionFileVersion[] {VERSION_GZIP, f_63744_, VERSION_NONE}) {
            if (version.id == id) {
                return version;
            }
        }
        return null;
    }

    public int m_63755_() {
        return id;
    }

    public OutputStream m_63762_(OutputStream out) throws IOException {
        return output.wrap(out);
    }

    public InputStream m_63760_(InputStream in) throws IOException {
        return input.wrap(in);
    }
}
