// Stand-in for Material's TextDrawableHelper.TextDrawableDelegate, only a field type of TextMeasurer.
package unnamed;

public interface MeasureListener {
}
