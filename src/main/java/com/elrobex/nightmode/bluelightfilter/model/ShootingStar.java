/*
 * Plain holder whose only state is the public view field, which its users set and read directly.
 */
package com.elrobex.nightmode.bluelightfilter.model;

import android.view.View;

/**
 * A star of the flashlight screen's opening animation.
 */
public class ShootingStar {
    public View view;
}
