/*
 * Turns an enum constant into display text; FieldTextBinder uses it for enum fields.
 */
package app.memo.view;

public interface EnumLabelProvider {
    String labelFor(Enum enumEntry);
}
