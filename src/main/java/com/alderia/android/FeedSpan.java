/*
 * Clickable span for feed text that draws its run underlined in the button_off colour and, when
 * tapped, shows the stored name in a short toast. The Context passed in is used both when drawing
 * and when clicked.
 */
package com.alderia.android;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

public class FeedSpan extends ClickableSpan {

	Context context;
	String userId, name;
	int type;
	public FeedSpan(Context context, int type, String userId, String name){
		this.context=context;
		this.type=type;
		this.userId=userId;
		this.name=name;
	}
	
	@Override
	public void updateDrawState(TextPaint ds){
		ds.setUnderlineText(true);
		ds.setColor(context.getResources().getColor(R.color.button_off));
	}
	
	@Override
	public void onClick(View widget) {
		Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
	}

}
