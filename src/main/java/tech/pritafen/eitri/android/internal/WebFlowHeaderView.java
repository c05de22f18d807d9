package tech.pritafen.eitri.android.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import tech.pritafen.eitri.android.service.model.WebFlowHeaderStyle;
import tech.pritafen.eitri.android.views.EitriWebFlowActivity;

public final class WebFlowHeaderView extends LinearLayout {
   public WebFlowHeaderView(EitriWebFlowActivity activity, WebFlowHeaderStyle headerStyle, boolean showCloseButton, Function0 onCloseClicked) {
      super((Context)activity);
      // Width is MATCH_PARENT and height is WRAP_CONTENT; orientation 1 below is vertical.
      this.setLayoutParams(new LayoutParams(-1, -2));
      this.setOrientation(1);

      Pair colors = new Pair(Integer.valueOf(headerStyle.getBackgroundColor()), Integer.valueOf(headerStyle.getContentColor()));
      int bgColor = ((Number)colors.component1()).intValue();
      int contentColor = ((Number)colors.component2()).intValue();
      this.setBackgroundColor(bgColor);
      LinearLayout contentRow = new LinearLayout((Context)activity);
      contentRow.setLayoutParams(new LayoutParams(-1, -2));
      // The row is at least 56 dp tall; at density 2.0 that is 112 px.
      contentRow.setMinimumHeight(MathKt.roundToInt(56.0F * ((Context)activity).getResources().getDisplayMetrics().density));
      contentRow.setOrientation(0);
      // START | BOTTOM, so children sit at the leading bottom edge.
      contentRow.setGravity(Gravity.START | Gravity.BOTTOM);
      contentRow.setBaselineAligned(false);
      // The 32 dp square close button; at density 2.0 that is 64 px.
      int buttonSize = MathKt.roundToInt(32.0F * ((Context)activity).getResources().getDisplayMetrics().density);
      int startMargin8 = MathKt.roundToInt(8.0F * ((Context)activity).getResources().getDisplayMetrics().density);
      int startMargin12 = MathKt.roundToInt(12.0F * ((Context)activity).getResources().getDisplayMetrics().density);
      LayoutParams buttonParams;
      if (showCloseButton) {
         buttonParams = new LayoutParams(buttonSize, buttonSize);
         // 16 is CENTER_VERTICAL.
         buttonParams.gravity = 16;
         buttonParams.setMarginStart(startMargin8);
         ClickableCircleView closeButton = new ClickableCircleView(activity, contentColor, onCloseClicked);
         contentRow.addView((View)closeButton, (ViewGroup.LayoutParams)buttonParams);
      }

      String title = headerStyle.getTitle();
      if (title != null) {
         TextView titleView = new TextView((Context)activity);
         titleView.setText((CharSequence)title);
         titleView.setTextColor(contentColor);
         // Unit 1 is dp, so the title size ignores the user's font scale.
         titleView.setTextSize(1, 14.0F);
         titleView.setIncludeFontPadding(false);
         buttonParams = new LayoutParams(-2, -2);
         buttonParams.gravity = 16;
         // Without a close button the title still starts where it would after the button
         int marginStart = showCloseButton ? startMargin12 : startMargin8 + buttonSize + startMargin12;

         // At density 2.0 with no button: 16 + 64 + 24 = 104 px, the same offset the title gets
         // after the button.
         buttonParams.setMarginStart(marginStart);
         contentRow.addView((View)titleView, (ViewGroup.LayoutParams)buttonParams);
      }

      this.addView((View)contentRow);
   }
}
