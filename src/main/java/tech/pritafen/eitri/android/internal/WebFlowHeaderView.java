/*
 * Builds the header bar of the web flow screen in code. A full-width vertical container in the
 * style's background color holds one horizontal row at least 56dp high. That row contains an
 * optional circular close button and an optional title, both drawn in the style's content color.
 * Every size is given in dp and converted to pixels with the screen density.
 */
package tech.pritafen.eitri.android.internal;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import tech.pritafen.eitri.android.service.model.WebFlowHeaderStyle;
import tech.pritafen.eitri.android.views.EitriWebFlowActivity;

public final class WebFlowHeaderView extends LinearLayout {
   public WebFlowHeaderView(EitriWebFlowActivity activity, WebFlowHeaderStyle headerStyle, boolean showCloseButton, Function0 onCloseClicked) {
      super(activity);
      this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      this.setOrientation(VERTICAL);

      int bgColor = headerStyle.getBackgroundColor();
      int contentColor = headerStyle.getContentColor();
      this.setBackgroundColor(bgColor);
      LinearLayout contentRow = new LinearLayout(activity);
      contentRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      // dp values become pixels by multiplying by density and rounding. At density 2.75 the 56dp
      // minimum becomes 154 px.
      contentRow.setMinimumHeight(MathKt.roundToInt(56.0F * activity.getResources().getDisplayMetrics().density));
      contentRow.setOrientation(HORIZONTAL);
      // Children sit at the leading bottom edge.
      contentRow.setGravity(Gravity.START | Gravity.BOTTOM);
      // With baseline alignment off, the button and the title are placed by their own gravity
      // rather than by a shared text baseline.
      contentRow.setBaselineAligned(false);
      // At density 3 the button is 96 px square and the margins are 24 px and 36 px.
      int buttonSize = MathKt.roundToInt(32.0F * activity.getResources().getDisplayMetrics().density);
      int startMargin8 = MathKt.roundToInt(8.0F * activity.getResources().getDisplayMetrics().density);
      int startMargin12 = MathKt.roundToInt(12.0F * activity.getResources().getDisplayMetrics().density);
      // The same variable is reused for the button's params and then for the title's params.
      LayoutParams buttonParams;
      if (showCloseButton) {
         buttonParams = new LayoutParams(buttonSize, buttonSize);
         buttonParams.gravity = Gravity.CENTER_VERTICAL;
         buttonParams.setMarginStart(startMargin8);
         ClickableCircleView closeButton = new ClickableCircleView(activity, contentColor, onCloseClicked);
         contentRow.addView(closeButton, buttonParams);
      }

      String title = headerStyle.getTitle();
      // A null title leaves the row holding only the button, or nothing at all.
      if (title != null) {
         TextView titleView = new TextView(activity);
         titleView.setText(title);
         titleView.setTextColor(contentColor);
         // The size is in dp, so it ignores the user's font scale.
         titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
         titleView.setIncludeFontPadding(false);
         buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         buttonParams.gravity = Gravity.CENTER_VERTICAL;
         // Without a close button the title still starts where it would after the button
         int marginStart = showCloseButton ? startMargin12 : startMargin8 + buttonSize + startMargin12;

         // At density 3 the title starts 156 px from the row's edge either way. Without a button
         // the margin is 24 + 96 + 36 px, and with a button it is the 24 px button margin plus the
         // 96 px button plus a 36 px title margin.
         buttonParams.setMarginStart(marginStart);
         contentRow.addView(titleView, buttonParams);
      }

      // The row is the header's only child. It is added last, after its own children are in place.
      this.addView(contentRow);
   }
}
