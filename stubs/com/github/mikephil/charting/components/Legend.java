// Stand-in for Legend of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry
// serves. The play screens only switch it off, so the stand-in draws none.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
