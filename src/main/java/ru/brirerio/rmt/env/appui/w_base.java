/*
 * Base activity that keeps app-wide appearance state in static fields: the selected color-array
 * resource, its theme type, and two font sets indexed by text style. Colors are looked up by
 * position in the current array through the application's resources, so callers need no Context.
 * Each subclass applies the style returned by getCurrentTheme before its views are created.
 */
package ru.brirerio.rmt.env.appui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.app.AppMb;

public class w_base extends AppCompatActivity {

    /**
     * White maps to 1 and Black to 0; getMode turns any value other than 1 into Black.
     */
    public static enum TypeColorTheme{

        White,
        Black;

        static public int getInt(TypeColorTheme m) {
            switch (m) {
                case White :
                    return 1;
                default:
                    return 0;
            }
        }

        static public TypeColorTheme getMode(int m) {
            switch (m) {
                case 1 :
                    return White;
                default:
                    return Black;
            }
        }
    }

    /**
     * The integers 0, 1 and 2 serve as indices into the font arrays; getMode maps unknown values
     * to normal.
     */
    public static enum TypeTextStyle
    {
        normal,
        bold,
        italic;

        static public int getInt(TypeTextStyle m) {
            switch (m) {
                case bold:
                    return 1;
                case italic:
                    return 2;
                default:
                case normal :
                    return 0;
            }
        }

        static public TypeTextStyle getMode(int m) {
            switch (m) {
                case 0 :
                    return TypeTextStyle.normal;
                case 1 :
                    return TypeTextStyle.bold;
                case 2 :
                    return TypeTextStyle.italic;
                default:
                    return TypeTextStyle.normal;
            }
        }
    }

    //Цветовые темы
    private static int colorTheme = R.array.snow;
    /**
     * These fields are static, so they are shared by every activity and start again from these
     * initial values in a new process.
     */
    private static TypeColorTheme typeColorTheme = TypeColorTheme.White;

    public static TypeColorTheme getTypeColorTheme() {
        return typeColorTheme;
    }

    public static void setTypeColorTheme(TypeColorTheme typeColorTheme) {
        w_base.typeColorTheme = typeColorTheme;
    }

    public static void setColorTheme(int colorTheme) {
        w_base.colorTheme = colorTheme;
    }

    public static int getColorTheme() {
        return colorTheme;
    }

    public static int getPrimaryColor()
    {
        // The primary color is element 2 of the current color array.
        return getColorFromIndex(2);
    }

    /**
     * Reads the element at index from the array resource held in colorTheme, returns 0 when that
     * element has no color, and recycles the TypedArray before returning.
     */
    public static int getColorFromIndex(int index)
    {
        Resources res =  AppMb.getInstance().getResources();
        TypedArray obtainTypedArray = res.obtainTypedArray(colorTheme);
        int data = obtainTypedArray.getColor(index,0);
        obtainTypedArray.recycle();
        return data;
    }

    /////Типографика
    private static Typeface[] MainFonts; //Шрифты основной темы
    private static Typeface[] CardFonts; //Шрифты для карточки

    //Иниициилизация шрифтов
    public static void InitMainFonts(Typeface[] fonts)
    {
        MainFonts = fonts;
    }

    public static void InitCardFonts(Typeface[] fonts)
    {
        CardFonts = fonts;
    }

    /**
     * Looks up the font by TypeTextStyle.getInt, so each array must hold fonts in normal, bold,
     * italic order with at least three entries. InitCardFonts or InitMainFonts must be called
     * before these getters.
     */
    public static Typeface getCardTextStyle(TypeTextStyle typeTextStyle)
    {
        return CardFonts[TypeTextStyle.getInt(typeTextStyle)];
    }

    public static Typeface getMainTextStyle(TypeTextStyle typeTextStyle)
    {
        return MainFonts[TypeTextStyle.getInt(typeTextStyle)];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setTheme runs before super.onCreate so the theme is in place before any view is
        // inflated.
        setTheme(getCurrentTheme());
        super.onCreate(savedInstanceState);
    }

    public int getCurrentTheme()
    {
        // Subclasses may override this to pick another style; the base class always returns the
        // light theme.
        return R.style.AppThemeLight;
    }
}
