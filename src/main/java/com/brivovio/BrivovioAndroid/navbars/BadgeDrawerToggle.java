/*
 * Draws a red badge with white centered text in the top-right corner of the drawer toggle's icon,
 * on top of the normal arrow drawing. The toggle installs one drawable and changes its text and
 * enabled flag through setBadge and setBadgeEnabled. The draw method reads both on every redraw.
 */
package com.brivovio.BrivovioAndroid.navbars;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A drawer toggle whose hamburger icon carries a badge with the number of unread notifications.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private final BadgeDrawerArrowDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        badgeDrawable = new BadgeDrawerArrowDrawable(activity);
        setDrawerArrowDrawable(badgeDrawable);
    }

    /**
     * Show the given count on the icon; a count of zero or less hides the badge.
     */
    public void setBadge(int count) {
        // Counts above 99 become 99+ so the text fits the circle; for example, 150 shows 99+. A
        // count of zero or less still sets the text, but the next line hides the badge.
        badgeDrawable.text = count > 99 ? "99+" : String.valueOf(count);
        setBadgeEnabled(count > 0);
    }

    public void setBadgeEnabled(boolean enabled) {
        badgeDrawable.enabled = enabled;
        // Without invalidateSelf, the new text or visibility would only appear on some later,
        // unrelated redraw.
        badgeDrawable.invalidateSelf();
    }

    private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

        private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * False until it is set, so a new toggle shows no badge.
         */
        private boolean enabled;
        private String text = "";

        BadgeDrawerArrowDrawable(Context context) {
            super(context);
            backgroundPaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (!enabled) {
                return;
            }
            Rect bounds = getBounds();
            // The radius is a quarter of the width, and the center sits one radius in from the
            // right and top, so the circle touches both edges. For example, a 48-wide icon with
            // left and top at 0 gives radius 12 and center (36, 12).
            float radius = bounds.width() / 4f;
            float x = bounds.right - radius;
            float y = bounds.top + radius;
            canvas.drawCircle(x, y, radius, backgroundPaint);
            textPaint.setTextSize(radius * 1.4f);
            canvas.drawText(text, x, y + radius / 2, textPaint);
        }
    }
}
