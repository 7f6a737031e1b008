/*
 * Help screen shown when no device is known. Its text ends with a tappable web link that opens
 * AbsWebActivity with an address in the "url" extra.
 */
package com.calsavex.funmily.activity.remotecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.AbsWebActivity;
import com.calsavex.funmily.abs.BaseActivity;

public class RemoteNoDeviceActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_no_device);
        hideFloatWindow();
        setTitle("未发现可连接设备");
        TextView textView = (TextView)findViewById(R.id.tv_device_net);
        // Without LinkMovementMethod the ClickableSpan would be drawn but would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText("1.请确保您的周围有已经正常连网的MagicBox设备。访问");
        textView.append(getWeblink("http://www.device-info.example/"));
        textView.append("了解设备详情。");
    }
    /**
     * Wraps the given text in one ClickableSpan that covers it from 0 to its length; the exclusive
     * bounds keep text appended after it, such as the closing sentence, outside the link.
     */
    public SpannableString getWeblink(final String url) {
        SpannableString spannableString = new SpannableString(url);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(RemoteNoDeviceActivity.this, AbsWebActivity.class);
                intent.putExtra("url", "Http://www.device-info.example/");
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint tp) {
                super.updateDrawState(tp);
                // Recolours the link after the default link styling has been applied.
                tp.setColor(0xff277ece);
            }
        }, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
