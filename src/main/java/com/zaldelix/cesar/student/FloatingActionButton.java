package com.zaldelix.cesar.student;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Boton redondo de añadir que los layouts colocan como fabbutton: un circulo relleno con un "+".
 */
public class FloatingActionButton extends Button {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.fab);
        setText("+");
        setTextColor(Color.WHITE);
        setTextSize(24);
    }
}
