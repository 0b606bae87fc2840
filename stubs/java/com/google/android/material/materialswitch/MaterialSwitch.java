package com.google.android.material.materialswitch;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Stand-in for material 1.7's MaterialSwitch, which the material 1.6.0 linked here lacks: the
 * 1.6.0 switch under the name the screens cast to.
 */
public class MaterialSwitch extends SwitchMaterial {

    public MaterialSwitch(Context context) {
        super(context);
    }

    public MaterialSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
