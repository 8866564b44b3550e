package data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.ui.Graphics;
import ralrarex.android.util.StreamUtil;

/**
 * A sweets recipe: its name, scores, costs and the twelve ingredient types (0 none) it is made
 * of. A rare recipe (rareLevel above 0) scores 10% more per level and costs more medals.
 *
 * Layout (write/read, StreamUtil): string name, ints flavor, appearance, originality,
 * flavorPoint, appearancePoint, originalityPoint, costPoint, texturePoint, sweetnessPoint,
 * materialCost, calorie, texture, sweetness, salePrice, rareLevel, themeColor, boolean
 * overCalorie, then the twelve ingredient ints.
 */
public class Sweets {

    private static final String[] TEXTURES = {"\u3068\u308d\u308a", "\u3075\u3093\u308f\u308a", "\u3057\u3063\u3068\u308a", "\u3055\u304f\u3055\u304f", "\u304b\u308a\u304b\u308a"};
    private static final String[] SWEETNESS = {"\u3072\u304b\u3048\u3081", "\u307b\u3093\u306e\u308a", "\u307b\u3069\u3088\u3044", "\u3042\u307e\u3044", "\u3042\u307e\u3042\u307e"};

    public String name = "";
    public int flavor;
    public int appearance;
    public int originality;
    public int flavorPoint;
    public int appearancePoint;
    public int originalityPoint;
    public int costPoint;
    public int texturePoint;
    public int sweetnessPoint;
    public int materialCost;
    public int calorie;
    /** 0..4, see textureName. */
    public int texture;
    /** 0..4, see sweetnessName. */
    public int sweetness;
    public int salePrice;
    public int rareLevel;
    public int themeColor;
    public boolean overCalorie;
    public int[] ingredients = new int[12];

    public float flavorRate() {
        return 1 + rareLevel / 10f;
    }

    public float appearanceRate() {
        return 1 + rareLevel / 10f;
    }

    public float originalityRate() {
        return 1 + rareLevel / 10f;
    }

    public int getIngredient1() {
        return ingredients[0];
    }

    public int getIngredient2() {
        return ingredients[1];
    }

    public int getIngredient3() {
        return ingredients[2];
    }

    public int getIngredient4() {
        return ingredients[3];
    }

    public int getIngredient5() {
        return ingredients[4];
    }

    public int getIngredient6() {
        return ingredients[5];
    }

    public int getIngredient7() {
        return ingredients[6];
    }

    public int getIngredient8() {
        return ingredients[7];
    }

    public int getIngredient9() {
        return ingredients[8];
    }

    public int getIngredient10() {
        return ingredients[9];
    }

    public int getIngredient11() {
        return ingredients[10];
    }

    public int getIngredient12() {
        return ingredients[11];
    }

    /** The recipe's price in satisfaction medals: 10, and 10 more per rare level. */
    public int getPrice() {
        return 10 * (rareLevel + 1);
    }

    /** The sweets' picture: a cake in the theme colour, centred 60 right of x, its top 4 below y. */
    public void draw(Graphics g, int x, int y) {
        g.setColor(0xFF000000 | themeColor);
        g.fillRect(x + 35, y + 4, 50, 34);
    }

    /** A swatch of the theme colour, 16 by 12, its top right at (x, y). */
    public void drawThemeColor(Graphics g, int x, int y) {
        g.setColor(0xFF000000 | themeColor);
        g.fillRect(x - 16, y, 16, 12);
    }

    public static String textureName(int texture) {
        return TEXTURES[Math.max(0, Math.min(texture, TEXTURES.length - 1))];
    }

    public static String sweetnessName(int sweetness) {
        return SWEETNESS[Math.max(0, Math.min(sweetness, SWEETNESS.length - 1))];
    }

    /** A five-step gauge, 10 wide, with its left end at (x, y). */
    public static void drawTextureGauge(Graphics g, int texture, int x, int y) {
        drawGauge(g, texture, x, y, Graphics.rgb(200, 140, 60));
    }

    public static void drawSweetnessGauge(Graphics g, int sweetness, int x, int y) {
        drawGauge(g, sweetness, x, y, Graphics.rgb(240, 110, 150));
    }

    private static void drawGauge(Graphics g, int value, int x, int y, int color) {
        g.setColor(Graphics.rgb(230, 220, 210));
        g.fillRect(x, y + 2, 10, 10);
        g.setColor(color);
        int h = 2 * (Math.max(0, Math.min(value, 4)) + 1);
        g.fillRect(x, y + 12 - h, 10, h);
    }

    public void write(OutputStream out) throws IOException {
        StreamUtil.writeString(out, name);
        int[] values = {flavor, appearance, originality, flavorPoint, appearancePoint, originalityPoint, costPoint, texturePoint,
                sweetnessPoint, materialCost, calorie, texture, sweetness, salePrice, rareLevel, themeColor};
        for (int i = 0; i < values.length; i++) {
            StreamUtil.writeInt(out, values[i]);
        }
        StreamUtil.writeBoolean(out, overCalorie);
        for (int i = 0; i < ingredients.length; i++) {
            StreamUtil.writeInt(out, ingredients[i]);
        }
    }

    /** Reads what write wrote. */
    public void read(InputStream in) throws IOException {
        name = StreamUtil.readString(in);
        flavor = StreamUtil.readInt(in);
        appearance = StreamUtil.readInt(in);
        originality = StreamUtil.readInt(in);
        flavorPoint = StreamUtil.readInt(in);
        appearancePoint = StreamUtil.readInt(in);
        originalityPoint = StreamUtil.readInt(in);
        costPoint = StreamUtil.readInt(in);
        texturePoint = StreamUtil.readInt(in);
        sweetnessPoint = StreamUtil.readInt(in);
        materialCost = StreamUtil.readInt(in);
        calorie = StreamUtil.readInt(in);
        texture = StreamUtil.readInt(in);
        sweetness = StreamUtil.readInt(in);
        salePrice = StreamUtil.readInt(in);
        rareLevel = StreamUtil.readInt(in);
        themeColor = StreamUtil.readInt(in);
        overCalorie = StreamUtil.readBoolean(in);
        for (int i = 0; i < ingredients.length; i++) {
            ingredients[i] = StreamUtil.readInt(in);
        }
    }
}
