/*
 * Shows a user's avatar as an image stacked over a text view that holds initials taken from the
 * name. init inflates the avatar_view layout into this frame and looks up both children before any
 * setter runs, and an optional styled attribute sets the initials' text size. Remote images load
 * through Picasso with a rounded transformation, and each URL or Uri setter first cancels the
 * pending request on the image view, so a late download for an older value cannot replace the new
 * one.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.DeviceUtils;
import com.syrenor.spray.util.RoundedTransformation;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.squareup.picasso.Picasso;

public class AvatarView extends FrameLayout {

    protected ImageView imageView;
    private TextView textView;

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public AvatarView(Context context) {
        super(context);

        init(context, null);
    }

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.avatar_view, this);
        loadControls();
        if (attrs != null) {
            try {
                // Only index 0 of avatar_settings is read, as an integer in sp; zero or a missing
                // value keeps the layout's own text size.
                TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.avatar_settings);
                float textSize = attributes.getInt(0, 0);
                if (textSize > 0) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }

                attributes.recycle();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    protected void loadControls() {
        textView = (TextView) findViewById(R.id.avatar_text_view);
        imageView = (ImageView) findViewById(R.id.avatar_image_view);
    }

    private void setInitials(String initials) {
        // Throws when Utils.getInitials yields nothing, so callers must pass a name it can produce
        // initials from.
        if (initials == null || initials.isEmpty()) {
            throw new RuntimeException();
        }
        textView.setText(initials);
    }

    public void setText(String name) {
        // A null name leaves the current initials unchanged.
        if (name != null) {
            setInitials(Utils.getInitials(name));
        }
    }

    public void setImage(String imageUrl) {
        if (imageView == null) {
            throw new NullPointerException();
        }
        Picasso.with(getContext()).cancelRequest(imageView);
        if (imageUrl != null) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(getContext())
                    .load(imageUrl)
                    .transform(new RoundedTransformation())
                    .into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets a local drawable without Picasso or rounding and without cancelling a pending request;
     * 0 clears the image but leaves its visibility as it is.
     */
    public void setImage(int drawableId) {
        if (drawableId != 0) {
            imageView.setImageResource(drawableId);
        } else {
            imageView.setImageBitmap(null);
        }
    }

    public void setImage(Uri imageUri) {
        if (imageView == null) {
            throw new NullPointerException();
        }
        Picasso.with(getContext()).cancelRequest(imageView);
        // Unlike the String overload, this leaves visibility alone, so an image hidden by a null
        // URL stays hidden, and a null Uri only cancels.
        if (imageUri != null) {
            Picasso.with(getContext())
                    .load(imageUri)
                    .transform(new RoundedTransformation())
                    .into(imageView);
        }
    }

    public void showStroke() {
        // Insets the image by one dp on every side, converted to pixels, for example 2 px at
        // density 2.
        int padding = (int) DeviceUtils.pxFromDp(getContext(), 1);
        imageView.setPadding(padding, padding, padding, padding);
    }

    public void setViewBackground(int drawableId) {
        if (null != textView) {
            textView.setBackgroundResource(drawableId);
        }
    }

    public void setViewBackgroundColor(int color) {
        if (null != textView) {
            textView.setBackgroundColor(color);
        }
    }

    public void setTextColor(int color) {
        if (null != textView) {
            textView.setTextColor(color);
        }
    }

    public void setTextSize(int spValue) {
        if (null != textView) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, spValue);
        }
    }

    /**
     * Both the initials and the thumbnail URL come from the user; a null user throws.
     */
    public void setUser(User user) {
        setText(user.getDisplayName());
        setImage(UserUtils.getUserThumbnailImageUrl(user));
    }
}
