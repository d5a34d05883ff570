package com.sellelor.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.sellelor.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationUtilTest {

    @Test
    public void startsTheAnimationLoadedByItsResourceId() {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);

        AnimationUtil.startCommonSettingAnimation(context, view, R.anim.push_left_in);

        Animation animation = view.getAnimation();
        assertTrue(animation instanceof TranslateAnimation);
        assertEquals(300, animation.getDuration());
        assertTrue(animation.getFillAfter());
    }
}
