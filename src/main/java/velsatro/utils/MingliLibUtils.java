/*
 * Static helpers: an MD5 hex digest, zlib compression, gzip decoding, trailing-whitespace trimming
 * and Typeface loading from raw resources. The four font getters share one lookup, getRawFont,
 * which copies a raw resource into the cache folder, builds a Typeface and keeps it in a
 * synchronized in-memory map. The private copy loop serves both the gzip reader and the font
 * copier.
 */
package velsatro.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

import mingli.sync.shared.Const;

public final class MingliLibUtils {

    /**
     * Keyed by raw resource name and touched only inside the synchronized getRawFont. It also
     * holds Typeface.DEFAULT for fonts that failed, so those are not retried while the process
     * lives.
     */
    private static final Map<String, Typeface> sFonts = new HashMap<String, Typeface>();

    private MingliLibUtils() {
    }

    /**
     * @return the MD5 digest of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String MD5(String text) {
        try {
            // getBytes with a charset name throws UnsupportedEncodingException, an IOException,
            // hence the catch. Both MD5 and UTF-8 must exist on every Java platform, so the catch
            // is not expected to run.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff turns a signed byte into 0..255, so byte -1 prints as "ff", and %02x
                // pads 0x0a to "0a". The 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the UTF-8 text compressed in the zlib format that "Content-Encoding: deflate" names.
     */
    public static byte[] deflate(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes);
        out.write(text.getBytes("UTF-8"));
        // Closing finishes the deflater and writes the remaining data and trailer into bytes.
        // Calling toByteArray before close would return an incomplete stream.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * @return the UTF-8 text of a gzip stream.
     */
    public static String ungzipStream(InputStream stream) throws IOException {
        InputStream in = new GZIPInputStream(stream);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        // Closing the GZIPInputStream also closes the stream passed in.
        in.close();
        // Decoding only after every byte is collected keeps multi-byte characters from being split
        // across buffer reads.
        return bytes.toString("UTF-8");
    }

    public static CharSequence trimTrailingWhitespace(CharSequence text) {
        int end = text.length();
        // Walks back from the end: "ab \n" has length 4 and stops at end 2, giving "ab". Leading
        // whitespace stays, and empty or all-whitespace text gives an empty sequence.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }

    public static Typeface getMingliIconsFont(Context context) {
        return getRawFont(context, Const.MINGLI_FONT_NAME);
    }

    public static Typeface getMoveoSansCondSemiBoldFont(Context context) {
        return getRawFont(context, Const.MOVEO_SANS_COND_SEMIBOLD);
    }

    public static Typeface getMoveoSansCondItalicFont(Context context) {
        return getRawFont(context, Const.MOVEO_SANS_COND_ITALIC);
    }

    public static Typeface getMoveoSansCondMediumFont(Context context) {
        return getRawFont(context, Const.MOVEO_SANS_COND_MEDIUM);
    }

    /**
     * Typeface reads fonts from files, so a raw font is copied into the cache folder once and
     * its typeface kept. A font that can't be read gives the default typeface.
     */
    private static synchronized Typeface getRawFont(Context context, String name) {
        Typeface typeface = sFonts.get(name);
        if (typeface == null) {
            // The file is reused whenever it exists, including one left by an earlier run.
            File file = new File(context.getCacheDir(), name + ".ttf");
            try {
                if (!file.exists()) {
                    // getIdentifier returns 0 for an unknown name. openRawResource then throws,
                    // and the catch below turns that into the default typeface.
                    int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
                    InputStream in = context.getResources().openRawResource(id);
                    OutputStream out = new FileOutputStream(file);
                    copy(in, out);
                    out.close();
                    in.close();
                }
                typeface = Typeface.createFromFile(file);
            } catch (Exception e) {
                LogUtils.w(MingliLibUtils.class.getSimpleName(), e);
                typeface = Typeface.DEFAULT;
            }
            // The fallback is stored too, so a failed font keeps giving DEFAULT.
            sFonts.put(name, typeface);
        }
        return typeface;
    }

    /**
     * Neither stream is closed here; the callers close them after the copy.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream, and only count bytes are written, because the
        // last read may fill just part of the buffer.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
