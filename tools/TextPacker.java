import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Build tool: packs the readable string tables under src/main/texts into the one resource that
 * GameFlow.loadTexts reads. Run by the build as: java tools/TextPacker.java SRC_DIR OUT_FILE
 *
 * Layout: one 4-byte absolute offset per entry, then per entry a short count, a short buffer size
 * (the longest string), the lengths (1 byte, or 2 bytes with the high bit set on the first), then
 * one ISO-8859-1 byte per char. Entry 0 is common.txt; language L (0..4, in LANGUAGES order) has
 * extra.txt at 2L + 1, texts.txt at 2L + 2 and dialog.txt at 2(L + 5) + 1; the other entries are
 * empty. A language without a table of its own uses the English one.
 */
public class TextPacker {
    static final String[] LANGUAGES = {"en", "fr", "de", "it", "es"};

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]);
        byte[][] entries = new byte[2 * (LANGUAGES.length + 5)][];
        entries[0] = pack(src.resolve("common.txt"));
        for (int l = 0; l < LANGUAGES.length; l++) {
            entries[2 * l + 1] = pack(table(src, l, "extra.txt"));
            entries[2 * l + 2] = pack(table(src, l, "texts.txt"));
            entries[2 * (l + 5) + 1] = pack(table(src, l, "dialog.txt"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int offset = 4 * entries.length;
        for (int i = 0; i < entries.length; i++) {
            out.writeInt(offset);
            offset += entries[i] == null ? 4 : entries[i].length;
        }
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i] == null ? new byte[4] : entries[i]);
        }
        Files.createDirectories(Paths.get(args[1]).toAbsolutePath().getParent());
        try (FileOutputStream file = new FileOutputStream(args[1])) {
            file.write(bytes.toByteArray());
        }
    }

    static Path table(Path src, int language, String name) {
        Path own = src.resolve(LANGUAGES[language]).resolve(name);
        return Files.exists(own) ? own : src.resolve(LANGUAGES[0]).resolve(name);
    }

    /** Reads ID=TEXT lines (a text wrapped in double quotes loses them) into one entry. */
    static byte[] pack(Path file) throws IOException {
        List<String> strings = new ArrayList<String>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            int id = Integer.parseInt(line.substring(0, eq).trim());
            String text = line.substring(eq + 1);
            if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1);
            }
            while (strings.size() <= id) {
                strings.add("");
            }
            if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(text) || text.length() >= 1 << 14) {
                throw new IOException(file + ": id " + id + " is not ISO-8859-1 or too long");
            }
            strings.set(id, text);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int longest = 0;
        for (String s : strings) {
            longest = Math.max(longest, s.length());
        }
        out.writeShort(strings.size());
        out.writeShort(longest);
        for (String s : strings) {
            if (s.length() < 0x80) {
                out.writeByte(s.length());
            } else {
                out.writeByte(0x80 | s.length() & 0x7F);
                out.writeByte(s.length() >> 7);
            }
        }
        for (String s : strings) {
            out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        return bytes.toByteArray();
    }
}
