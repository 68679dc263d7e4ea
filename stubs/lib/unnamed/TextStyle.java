// Stand-in for Material's TextAppearance, only a field type of TextMeasurer.
package unnamed;

public interface TextStyle {
}
