// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description, written from
// this tree's callers.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
