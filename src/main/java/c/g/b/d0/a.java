package c.g.b.d0;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Holds a generic type together with its raw class and hash code. The type is
 * taken either from the type argument of a subclass or from a given
 * {@link Type}.
 */
public class a<T> {
    public final Class<? super T> a_4;
    public final Type             b;
    public final int              c_4;

    /**
     * Reads the type argument from the generic superclass of the (usually
     * anonymous) subclass.
     */
    public
    a() {
        Type superclass = getClass().getGenericSuperclass();
        // A subclass created without a type argument, as in new a() {}, has a plain Class as its
        // superclass and is rejected.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        this.b = $Gson$Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
        this.a_4 = (Class<? super T>) $Gson$Types.getRawType(b);
        this.c_4 = b.hashCode();
    }

    /**
     * Wraps the given type.
     */
    public
    a(Type type) {
        // Null is rejected before any field is set.
        if (type == null) {
            throw new NullPointerException();
        }
        this.b = $Gson$Types.canonicalize(type);
        this.a_4 = (Class<? super T>) $Gson$Types.getRawType(this.b);
        this.c_4 = this.b.hashCode();
    }

    @Override
    public final
    boolean equals(Object o) {
        return o instanceof a
               && $Gson$Types.equals(b, ((a<?>) o).b);
    }

    @Override
    public final
    int hashCode() {
        // The hash is taken once from b at construction. b is final, so the hash never changes.
        return this.c_4;
    }

    @Override
    public final
    String toString() {
        return $Gson$Types.typeToString(b);
    }
}
