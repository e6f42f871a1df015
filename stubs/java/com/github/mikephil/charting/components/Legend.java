// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend, written from this
// tree's callers.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
