import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Build step: makes the "stamps" asset that StampExtractor unpacks. Each stamp is a placeholder
 * image, one solid shape on a transparent ground (the shape tells the theme, the hue the stamp),
 * zipped as stamps/THEME/NNN.png and encrypted with the cipher and key that StampExtractor's own
 * members give, read from the compiled class at build time.
 *
 * Run with the app's compile class path: java -cp CP StampAssets.java OUTPUT_FILE
 */
public class StampAssets {
    static final String[] THEMES = {"70s", "everyday", "birthday", "lunch"};
    static final int[] COUNTS = {5, 25, 25, 25};
    static final int SIZE = 200;

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (int t = 0; t < THEMES.length; t++) {
                for (int n = 1; n <= COUNTS[t]; n++) {
                    zip.putNextEntry(new ZipEntry(String.format("stamps/%s/%03d.png", THEMES[t], n)));
                    ImageIO.write(draw(t, n, COUNTS[t]), "png", zip);
                    zip.closeEntry();
                }
            }
        }

        Class<?> extractor = Class.forName("jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.utils.StampExtractor");
        Field keyField = extractor.getDeclaredField("secretKeyBase");
        keyField.setAccessible(true);
        Object companion = extractor.getDeclaredField("Companion").get(null);
        Method algorithm = companion.getClass().getDeclaredMethod("getAlgorithm");
        algorithm.setAccessible(true);

        String name = (String) algorithm.invoke(companion);
        byte[] key = ((String) keyField.get(null)).substring(0, 16).getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance(name + "/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name));

        File out = new File(args[0]);
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), cipher.doFinal(zipped.toByteArray()));
    }

    static BufferedImage draw(int theme, int number, int count) {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((float) (number - 1) / count, 0.8f, 0.9f));
        int m = SIZE / 8;
        int s = SIZE - 2 * m;
        switch (theme) {
            case 0: g.fillOval(m, m, s, s); break;
            case 1: g.fillRect(m, m, s, s); break;
            case 2: g.fillPolygon(new int[]{SIZE / 2, SIZE - m, m}, new int[]{m, SIZE - m, SIZE - m}, 3); break;
            default: g.fillPolygon(new int[]{SIZE / 2, SIZE - m, SIZE / 2, m}, new int[]{m, SIZE / 2, SIZE - m, SIZE / 2}, 4); break;
        }
        g.dispose();
        return img;
    }
}
