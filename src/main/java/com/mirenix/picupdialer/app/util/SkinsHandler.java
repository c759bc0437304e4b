/*
 * Manages the app's color skins by loading four parallel color arrays from resources and tracking
 * a current and a previous skin index, which it uses to paint views, gradients, image views and
 * floating action buttons. setSkin, setSkinInParts and changeToNextSkin only move the indexes and
 * paint nothing, so a caller changes the skin first and then calls a paint or animate method. The
 * animated variants tween from the previous skin's color to the current one with ArgbEvaluator and
 * repaint on every frame. Transparency is applied by swapping the alpha byte in the color's hex
 * text, and getColorsArray turns a level into bottom-to-top gradient stops.
 */
package com.mirenix.picupdialer.app.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.view.CircleButton;

import java.util.ArrayList;

public class SkinsHandler {
    public static final String TAG = SkinsHandler.class.getSimpleName();
    /**
     * Index of the purple entry in the skin arrays.
     */
    public static final int SKIN_POSITION_PURPLE = 0;
    /**
     * The four color arrays are read as parallel: one skin index selects the entry in each of
     * them.
     */
    private int SkinsMainColors[];
    private int skinsLetterColor[];
    private int skinsTextColor[];

    public static final int TRANSITION_DURATION = 500;
    /**
     * These are two-digit hex alpha bytes that getTransparentColor puts in place of the leading
     * "ff" of an opaque color. For example, "BF" is 191, about 75% of 255, and "33" is 51, which
     * is 20%.
     */
    public static final String TRANSPARENT_COLOR_20 = "33";
    public static final String TRANSPARENT_COLOR_30 = "4C";
    public static final String TRANSPARENT_COLOR_40 = "66";
    public static final String TRANSPARENT_COLOR_50 = "7F";
    public static final String TRANSPARENT_COLOR_75 = "BF";
    public static final String TRANSPARENT_COLOR_80 = "CC";
    public static final String TRANSPARENT_COLOR_85 = "D8";
    public static final String TRANSPARENT_COLOR_90 = "E5";
    public static final String TRANSPARENT_COLOR_95 = "F2";
    private static final int POSITION_FULL = 3;
    private static final int POSITION_THUMBNAIL = 4;


    /**
     * Levels read by getColorsArray. A lower level keeps more opaque stops before the gradient
     * fades.
     */
    public static final int TRANSPARENCY_LEVEL_HIGH = 1;
    public static final int TRANSPARENCY_LEVEL_MEDIUM= 2;
    public static final int TRANSPARENCY_LEVEL_LOW= 3;
    public static final int TRANSPARENCY_LEVEL_NONE= 4;


    public static final String TRANSPARENT_COLOR_00 = "00";


    public static final String FULL_COLOR = "ff";


    private ArrayList<CircleButton> mButtons;
    private ArrayList<ImageView> mBackground;
    /**
     * Both positions index the color arrays. The previous position is the start color of the
     * animated transitions.
     */
    private int mCurrentColorPosition;
    private int mPreviousColorPosition;
    private int[] mButtonColors;

    private View[] mViews;
    private Context mContext;
    private RelativeLayout mLayout;

    private boolean isAnimated;
    private GradientDrawable previousGradientDrawable;

    /**
     * The current position wraps by the secondary-color count, so 7 with 5 skins gives 2. Previous
     * starts equal to current, so an animation run before any skin change stays on one color.
     */
    public SkinsHandler(Context context, int currentColor, boolean isAnimated) {
        this.mContext = context;
        this.isAnimated = isAnimated;
        mButtonColors = context.getResources().getIntArray(R.array.skinsSecondaryColors);
        SkinsMainColors = context.getResources().getIntArray(R.array.skinsMainColors);
        skinsLetterColor = context.getResources().getIntArray(R.array.skinsLetterColors);
        skinsTextColor = context.getResources().getIntArray(R.array.skinsTextColors);

        mCurrentColorPosition = currentColor % mButtonColors.length;
        mPreviousColorPosition=mCurrentColorPosition;

    }

    public void changeToNextSkin() {
        setSkinInParts(mCurrentColorPosition+1);
    }
    /**
     * The number wraps by the main-color count, so with 5 skins a value of 5 returns to 0. That is
     * how changeToNextSkin cycles from the last skin back to the first. The old current index
     * becomes the previous one.
     */
    public void setSkinInParts(int skinNumber)
    {
        int skin=skinNumber%SkinsMainColors.length;
        mPreviousColorPosition=mCurrentColorPosition;
        mCurrentColorPosition=skin;

    }
    public int getCurrentColor() {
        return mButtonColors[mCurrentColorPosition];
    }

    /**
     * Despite its name, this reads the secondary array. getColorByPosition reads the main array
     * instead. Neither method checks the position.
     */
    public int getLightColorByPosition(int position) {
        return mButtonColors[position];
    }
    public int getCurrentLightColor() {
        return SkinsMainColors[mCurrentColorPosition];
    }

    public int getCurrentLetterColor() {
        return skinsLetterColor[mCurrentColorPosition];
    }

    public int getCurrentTextColor() {
        return skinsTextColor[mCurrentColorPosition];
    }
    public int getColorByPosition(int position) {
        return SkinsMainColors[position];
    }



    public int getCurrentSkin() {
        return mCurrentColorPosition;
    }
    public static String[] getSkinsNames(Context mContext) {
        return mContext.getResources().getStringArray(R.array.skins_name);
    }


    /**
     * Builds a bottom-to-top gradient from the current main color. With the high flag set, two
     * opaque stops are followed by three at the new alpha, so the fade covers about the upper
     * half. Without it, four opaque stops are followed by one at the new alpha, so only the top
     * edge fades.
     */
    public void changeTransparency(View theView,String newTransparency,String oldTransaprency, boolean transaprencyLevelHigh)
    {
        int originalColorNoTransaprency=getCurrentLightColor();
        // result unused; still parses the old transparency value
        getTransparentColor(oldTransaprency, originalColorNoTransaprency);
        int endingColor= getTransparentColor(newTransparency,originalColorNoTransaprency);

        if(transaprencyLevelHigh) {


                int[] changingColorsArrayTo = {originalColorNoTransaprency, originalColorNoTransaprency, endingColor,
                        endingColor, endingColor};

                GradientDrawable gradientDrawableTo =
                        new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, changingColorsArrayTo);

                theView.setBackground(gradientDrawableTo);

                return;

        }
        else
        {
            int[] changingColorsArrayTo = {originalColorNoTransaprency, originalColorNoTransaprency, originalColorNoTransaprency,
                    originalColorNoTransaprency, endingColor};


            GradientDrawable gradientDrawableTo =
                    new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, changingColorsArrayTo);

            theView.setBackground(gradientDrawableTo);
            return;

        }
    }
    /**
     * Without animation the gradient uses the current main color once. With animation it tweens
     * from the previous skin's main color to the current one over TRANSITION_DURATION.
     */
    public void setGradientBackground(View theView,int transparencyLevel,boolean animated)
    {
        if(!animated) {
            int[] colors=getColorsArray(transparencyLevel,getCurrentLightColor());
            GradientDrawable gradientDrawableTo =
                    new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);
            theView.setBackground(gradientDrawableTo);

            return;
        }
        else
        {
            changeGradientColorWithAnimation(getPreviousLightColor(),getCurrentLightColor(), TRANSITION_DURATION,
                    transparencyLevel,theView,false );
        }
    }


    /**
     * When continues is true, the animator loops forever and reverses direction on each pass. The
     * caller should keep the returned animator so it can cancel it.
     */
    public ValueAnimator changeGradientColorWithAnimation(int colorFrom, int colorTo,
                                                     int duration, final int transparencyLevel, final View theView, boolean continues)
    {

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(duration);
        if(continues) {
            colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
            colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        }

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Every frame builds a new GradientDrawable from the interpolated color, because
                // the stop list is fixed when the drawable is constructed.
                int originalColor=(Integer)animator.getAnimatedValue();

                int[] colors=getColorsArray(transparencyLevel,originalColor);

                GradientDrawable gradientDrawableTo =
                        new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);

                theView.setBackground(gradientDrawableTo);


            }

        });

        colorAnimation.start();
        return colorAnimation;


    }

    /**
     * Stop counts by level: high gives 4 opaque stops and one at 75%; medium gives 5 opaque, then
     * 75% and 50%; low gives 6 opaque, then 95%, 85% and 75%. Any other value gives 11 opaque
     * stops followed by 16 at 75%.
     */
    public int[] getColorsArray(int transparencyLevel,int originalColor)
    {
        int[] colors;
        if (transparencyLevel == TRANSPARENCY_LEVEL_HIGH) {
            int currentColor_transparent= getTransparentColor(TRANSPARENT_COLOR_75,originalColor);
            colors=new int[5];
            for(int i=0;i<4;i++)
                colors[i]=originalColor;
            colors[4]=currentColor_transparent;


        }
        else if(transparencyLevel == TRANSPARENCY_LEVEL_MEDIUM)
        {
            int currentColor_transparent_75= getTransparentColor(TRANSPARENT_COLOR_75,originalColor);
            int currentColor_transparent_50= getTransparentColor(TRANSPARENT_COLOR_50,originalColor);
            colors=new int[7];
            for(int i=0;i<5;i++)
                colors[i]=originalColor;
            colors[5]=currentColor_transparent_75;
            colors[6]=currentColor_transparent_50;
        }
        else if(transparencyLevel ==TRANSPARENCY_LEVEL_LOW)
        {
            int currentColor_transparent_75= getTransparentColor(TRANSPARENT_COLOR_75,originalColor);
            int currentColor_transparent_85= getTransparentColor(TRANSPARENT_COLOR_85,originalColor);
            int currentColor_transparent_95= getTransparentColor(TRANSPARENT_COLOR_95,originalColor);
            colors=new int[9];
            for(int i=0;i<6;i++)
                colors[i]=originalColor;
            colors[6]=currentColor_transparent_95;
            colors[7]=currentColor_transparent_85;
            colors[8]=currentColor_transparent_75;

        }
        else
        {
            int currentColor_transparent_75= getTransparentColor(TRANSPARENT_COLOR_75,originalColor);
            colors=new int[27];
            for(int i=0;i<11;i++)
                colors[i]=originalColor;
            for(int i=11;i<27;i++)
                colors[i]=currentColor_transparent_75;
        }


        // The none level returns two equal stops, which makes a solid color, and the array built
        // above is discarded.
        if(transparencyLevel==TRANSPARENCY_LEVEL_NONE) {
            return new int[]{originalColor,originalColor};

        }
        return colors;
    }
    /**
     * Light selects the main array and the other case selects the secondary array, following the
     * getters' naming.
     */
    public void paintViewBackground(View theView,boolean light)
    {
        if(light)
            theView.setBackground(new ColorDrawable(getCurrentLightColor()));
        else
            theView.setBackground(new ColorDrawable(getCurrentColor()));
    }
    public void animateImageBackground(int colorFrom, int colorTo, final CircleButton imageView)
    {


        // No duration is set here, so ValueAnimator's default duration applies. The other
        // animators in this class use TRANSITION_DURATION.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                imageView.setColor( (Integer) animator.getAnimatedValue());
            }

        });

        colorAnimation.start();
    }

    public void animateImageViewBackground(int colorFrom, int colorTo, final ImageView imageView)
    {

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(TRANSITION_DURATION);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                setImageViewColor(imageView, (Integer) animator.getAnimatedValue());
            }

        });

        colorAnimation.start();
    }
    /**
     * Fills a fresh 50x50 bitmap with one color. RGB_565 stores no alpha channel, so any
     * transparency in the color is lost. A new bitmap is allocated on every animation frame.
     */
    public void setImageViewColor(ImageView imageView, int color)
    {

        Bitmap image =
                Bitmap.createBitmap(50, 50, Bitmap.Config.RGB_565);
        image.eraseColor(color);

        imageView.setImageBitmap(image);
    }


    public void setSkin(int newSkin)
    {
        // No wrapping is done here, unlike setSkinInParts, so newSkin must already be a valid
        // index into every color array.
        mPreviousColorPosition=mCurrentColorPosition;
        mCurrentColorPosition=newSkin;
    }

    public int getPreviousColorPosition()
    {
        return mPreviousColorPosition;
    }
    public int getPreviousColor() {
        return mButtonColors[mPreviousColorPosition];
    }
    public int getPreviousLightColor() {
        return SkinsMainColors[mPreviousColorPosition];
    }

    /**
     * The animation starts from the menu's current normal color, so repeated calls continue from
     * whatever is on screen. It ends at the current secondary color with a 75% alpha. Every button
     * passed in gets the same frame color, and an empty list recolors only the menu.
     */
    public void setFabSkin(final FloatingActionMenu fMenu, final FloatingActionButton... fButtons)
    {
        int fromColorNormal=fMenu.getMenuButtonColorNormal();
        int toColorNormal=getTransparentColor(TRANSPARENT_COLOR_75,getCurrentColor());




        ValueAnimator colorAnimationNormal = ValueAnimator.ofObject(new ArgbEvaluator(), fromColorNormal, toColorNormal);
        colorAnimationNormal.setDuration(TRANSITION_DURATION);
        colorAnimationNormal.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                fMenu.setMenuButtonColorNormal((Integer) animator.getAnimatedValue());

                for (FloatingActionButton fab : fButtons) {
                    fab.setColorNormal((Integer) animator.getAnimatedValue());

                }
            }
        });
        colorAnimationNormal.start();


    }
    public int getTransparentColor(String transparency,int originalColor )
    {

        // Integer.toHexString gives lowercase digits, so an opaque color such as 0xFF123456
        // becomes "#ff123456". With "BF" that turns into "#BF123456", which parseColor reads as
        // alpha 0xBF.
        String transparentStr= "#"+Integer.toHexString(originalColor);
        transparentStr=transparentStr.replaceFirst(FULL_COLOR, transparency);
        return Color.parseColor(transparentStr);

    }

    /**
     * The transparency argument is a two-digit alpha string such as TRANSPARENT_COLOR_50, not a
     * TRANSPARENCY_LEVEL int. It is applied to the main color when light is true and to the
     * secondary color otherwise.
     */
    public void paintViewBackgroundWithTransparency(View theView,String transparencyLevel,boolean light)
    {
        int originalColor;
        if(light)
            originalColor=getCurrentLightColor();
        else
            originalColor=getCurrentColor();

        int  transparencyColor=getTransparentColor(transparencyLevel,originalColor);
        theView.setBackgroundColor(transparencyColor);

    }

}
