package com.dratavia.album.tinyalbum.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dratavia.album.R;

/**
 * TextView that, while folded, shows only the first trimLength characters of its text followed
 * by an ellipsis. It does not toggle by itself; callers fold and unfold it.
 */
public class ExpandableTextView extends TextView {

    private static final String ELLIPSIS = "...";

    // No field initialisers: TextView's constructor calls setText before they would run.
    private CharSequence originalText;
    private BufferType bufferType;
    private boolean fold;
    private int trimLength;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trimLength = getResources().getInteger(R.integer.activity_tiny_album_story_fold_trim_length);
        fold = true;
        setText(originalText, bufferType == null ? BufferType.NORMAL : bufferType);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        bufferType = type;
        super.setText(getDisplayableText(), type);
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public boolean isFold() {
        return fold;
    }

    public void setFold(boolean fold) {
        this.fold = fold;
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        if (fold && originalText != null && originalText.length() > trimLength) {
            return new SpannableStringBuilder(originalText, 0, trimLength).append(ELLIPSIS);
        }
        return originalText;
    }
}
