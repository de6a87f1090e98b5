package b.v.a;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class a_2 {
    public final DataSetObservable a = new DataSetObservable();
    public DataSetObserver b;

    public abstract void a(ViewGroup container, int position, Object object);

    public abstract int d();

    public abstract Object g(ViewGroup container, int position);

    public abstract boolean h(View view, Object object);

    public void c(ViewGroup container) {
        b(container);
    }

    public void l(ViewGroup container, int position, Object object) {
        k(container, position, object);
    }

    public void o(ViewGroup container) {
        n(container);
    }

    public int e(Object object) {
        return -1;
    }

    public void m(DataSetObserver observer) {
        synchronized (this) {
            b = observer;
        }
    }

    public Parcelable j() {
        return null;
    }

    public void i(Parcelable state, ClassLoader loader) {
    }

    public float f(int position) {
        return 1;
    }

    @Deprecated
    public void b(View container) {
    }

    @Deprecated
    public void n(View container) {
    }

    @Deprecated
    public void k(View container, int position, Object object) {
    }
}
