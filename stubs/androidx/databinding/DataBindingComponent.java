/*
 * Stand-in for androidx.databinding.DataBindingComponent (the data-binding runtime, not served):
 * the app passes none.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
