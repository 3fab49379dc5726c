import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The texts: the string table, the bitmap fonts' widths and the wrapping of long texts. */
public class TextTest {
    @Test
    public void stringTableLoadsTheFiftySevenTextsOrRefusesTheFile() throws Exception {
        StringTable.load("/lng");
        assertEquals(57, StringTable.strings.length);
        assertEquals("http://", StringTable.strings[46]);
        assertEquals("", StringTable.strings[7]);

        try {
            StringTable.load("/missing");
            fail();
        } catch (IOException e) {
            assertEquals("/missing: File not found", e.getMessage());
        }
        File file = new File(new File(TextTest.class.getResource("/").toURI()), "three");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF("abc");
            out.writeUTF("\u0001\u0001\u0001");
        }
        try {
            StringTable.load("/three");
            fail();
        } catch (IOException e) {
            assertEquals("Wrong string count: 3", e.getMessage());
        }
    }

    @Test
    public void bitmapFontWidthsAddGlyphsSpacesAndPadding() {
        assertEquals(10 + 1 + 10, new BitmapFont("АБ", 1).getWidth());
        assertEquals(10 + 1 + 5 + 1 + 10, new BitmapFont("А Б", 1).getWidth());
        // font 1 has Latin lowercase, font 0 draws it as a space
        assertEquals(10 + 1 + 10, new BitmapFont("Аa", 1).getWidth());
        assertEquals(10 + 1 + 7, new BitmapFont("Аa", 0).getWidth());
        assertEquals(10 + 1, BitmapFont.charWidth('0', 1));
        assertEquals(7 + 1, BitmapFont.charWidth(' ', 0));
    }

    private static String[] wrap(String text) throws Exception {
        Method wrap = MainCanvas.class.getDeclaredMethod("wrapText", String.class, int.class, int.class);
        wrap.setAccessible(true);
        // four letters of 11 pixels fit in 50
        return (String[]) wrap.invoke(null, text, 50, 1);
    }

    @Test
    public void wrapTextBreaksAtSpacesNewLinesOrInsideALongWord() throws Exception {
        assertEquals(Arrays.asList("аб вг", "де"), Arrays.asList(wrap("аб вг де")));
        assertEquals(Arrays.asList("аб", "вг де"), Arrays.asList(wrap("аб\nвг де")));
        assertEquals(Arrays.asList("абвг", "дежз", "ий"), Arrays.asList(wrap("абвгдежзий")));
        // punctuation stays with the word before it
        assertEquals(Arrays.asList("абвг.", "д"), Arrays.asList(wrap("абвг.д")));
    }
}
