package com.mirenix.picupdialer.app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.mirenix.picupdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinsHandlerTest {

    @Test
    public void savedSkinWrapsAndEverySkinTakesTransparency() {
        Context context = RuntimeEnvironment.getApplication();
        int[] main = context.getResources().getIntArray(R.array.skinsMainColors);
        int skins = SkinsHandler.getSkinsNames(context).length;

        // A saved skin one past the count comes back as skin 1, as a modulo of the count would
        // give: (n + 1) mod n = 1.
        SkinsHandler handler = new SkinsHandler(context, skins + 1, false);
        assertEquals(1, handler.getCurrentSkin());
        handler.changeToNextSkin();
        // After moving from skin 1 to skin 2, the light colour is the third entry of
        // skinsMainColors.
        assertEquals(main[2], handler.getCurrentLightColor());
        handler.setSkinInParts(skins);
        assertEquals(0, handler.getCurrentSkin());

        for (int skin = 0; skin < skins; skin++) {
            handler.setSkin(skin);
            // TRANSPARENT_COLOR_50 must give alpha 0x7F, half of 0xFF rounded down, for every
            // skin's main colour.
            int transparent = handler.getTransparentColor(SkinsHandler.TRANSPARENT_COLOR_50, handler.getCurrentColor());
            assertEquals(0x7F, Color.alpha(transparent));
            // These are called for each skin only to show that reading a skin's letter and text
            // colours does not throw.
            handler.getCurrentLetterColor();
            handler.getCurrentTextColor();
        }
    }
}
