// Stand-in for the data-binding compiler's generated DataBindingComponent (generated per app, not served); the app declares no binding adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
