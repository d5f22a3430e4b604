/*
 * View model holding a MeshPoint store, with a factory shared by all instances and built once in
 * the static block.
 */
package loader;

import androidx.activity.g_2;
import androidx.lifecycle.u0_2;

import collection.MeshPoint;

import viewmodel.ViewModelInitializer;

public final class LoaderViewModel extends u0_2 {
    public static final ViewModelInitializer FACTORY;
    public final MeshPoint store;

    static {
        FACTORY = new ViewModelInitializer(1);
    }

    public LoaderViewModel() {
        this.store = new MeshPoint();
    }

    @Override
    public final void b() {
        MeshPoint meshPoint = this.store;
        int size = meshPoint.size;
        if (size > 0) {
            g_2.x(meshPoint.values[0]);
            throw null;
        }
        Object[] objArr = meshPoint.values;
        for (int i = 0; i < size; i++) {
            objArr[i] = null;
        }
        meshPoint.size = 0;
    }
}
