/*
 * Wraps RMS storage in which each named store holds one record, reads resource files whole, and
 * serves named text entries from a pack file kept in memory. openPack loads the pack, openEntry
 * locates an entry, and entrySize and readEntry then return it, so calls go in that order; the
 * entry stays current until the next openEntry or openPack. loadConfig turns a text file of
 * integer rows into per-level arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Хранилища RMS (одна запись на хранилище), пакет текстов и файлы уровней
 */
public final class SaveStore {
    private static byte[] pack;       //открытый пакет
    private static int entryStart = 0;
    private static int entryLength = 0;

    /**
     * Записывает данные в хранилище name, заменяя прежние
     */
    public static void save(String name, ByteArrayOutputStream bytes) throws RecordStoreException {
        // Deleting first leaves the new record as the only one, with record ID 1, which is the
        // record load reads.
        deleteStore(name);
        RecordStore rs = RecordStore.openRecordStore(name, true);
        byte[] data = bytes.toByteArray();
        try {
            rs.addRecord(data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Поток записи 1 хранилища name; исключение, если его нет
     */
    public static DataInputStream load(String name) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data;
        try {
            data = rs.getRecord(1);
        } finally {
            // The store is closed even when reading fails; the exception still reaches the caller.
            rs.closeRecordStore();
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void deleteStore(String name) {
        try {
            // A missing store raises an exception that is ignored, so deleting it does nothing.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    private static byte[] readResource(String path) throws IOException {
        InputStream in = SaveStore.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path + " not found");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Открывает пакет path (текст Latin-1), начиная с байта offset.
     * Запись пакета - строка "@имя", затем её содержимое до следующей строки с '@'
     */
    public static void openPack(String path, int offset) {
        try {
            byte[] data = readResource(path);
            // The first offset bytes are dropped; a missing resource gives an empty pack, so no
            // entry is found and entrySize returns 0.
            pack = new byte[data.length - offset];
            System.arraycopy(data, offset, pack, 0, pack.length);
        } catch (IOException e) {
            pack = new byte[0];
        }
        entryStart = 0;
        entryLength = 0;
    }

    public static void openEntry(String name) {
        entryLength = 0;
        for (int i = 0; i < pack.length; i++) {
            // An entry header must start a line: '@', the exact name, then a line break.
            if (pack[i] == '@' && (i == 0 || pack[i - 1] == '\n') && matches(i + 1, name)) {
                entryStart = i + 1 + name.length();
                // entryStart moves past the header's newline: for the pack @a, newline, xy,
                // newline, @b it goes from 2 to 3, and the entry is the 3 bytes x, y and newline.
                while (entryStart < pack.length && pack[entryStart - 1] != '\n') {
                    entryStart++;
                }
                int end = entryStart;
                while (end < pack.length && !(pack[end] == '@' && pack[end - 1] == '\n')) {
                    end++;
                }
                // Content ends at the next line starting with '@' or at the pack end; if the name
                // is absent, entryLength stays 0.
                entryLength = end - entryStart;
                return;
            }
        }
    }

    private static boolean matches(int at, String name) {
        for (int i = 0; i < name.length(); i++) {
            if (at + i >= pack.length || pack[at + i] != name.charAt(i)) {
                return false;
            }
        }
        // The name must be followed by '\n' or '\r', so the name ab does not match a header @abc.
        return at + name.length() < pack.length && (pack[at + name.length()] == '\n' || pack[at + name.length()] == '\r');
    }

    public static int entrySize() {
        return entryLength;
    }

    public static void readEntry(byte[] content) {
        // Copies at most content.length bytes of the current entry.
        System.arraycopy(pack, entryStart, content, 0, Math.min(content.length, entryLength));
    }

    public static void closePack() {
        pack = null;
    }

    /**
     * Читает файл уровней: строки целых через пробел, уровни разделены пустой строкой,
     * '#' - комментарий. Результат [уровень][строка][число]
     */
    public static int[][][] loadConfig(String path, int count) {
        int[][][] levels = new int[count][][];
        String text;
        try {
            text = new String(readResource(path), "ISO-8859-1");
        } catch (IOException e) {
            return levels;
        }
        Vector rows = new Vector();
        int level = 0;
        int start = 0;
        // Stops after count levels; start may equal text.length() so the final line is still
        // processed.
        while (start <= text.length() && level < count) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            // A comment line is skipped, except as the last line, where it falls through so a
            // pending level is still stored.
            if (line.startsWith("#") && start <= text.length()) {
                continue;
            }
            if (line.length() > 0 && !line.startsWith("#")) {
                rows.addElement(parseInts(line));
            }
            // A blank line or the end of text closes a level; repeated blank lines add no empty
            // levels, and levels absent from the file stay null.
            if ((line.length() == 0 || start > text.length()) && rows.size() > 0) {
                levels[level] = new int[rows.size()][];
                rows.copyInto(levels[level]);
                rows.removeAllElements();
                level++;
            }
        }
        return levels;
    }

    private static int[] parseInts(String line) {
        Vector numbers = new Vector();
        int start = 0;
        while (start < line.length()) {
            // Splits on single spaces and skips empty pieces, so several spaces between numbers
            // are allowed.
            int end = line.indexOf(' ', start);
            if (end == -1) {
                end = line.length();
            }
            if (end > start) {
                numbers.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) numbers.elementAt(i));
        }
        return result;
    }
}
