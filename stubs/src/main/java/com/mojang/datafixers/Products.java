// Stand-in for Mojang's DataFixerUpper: only the members this mod calls.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Groups of F-values waiting for the function that builds the result from their values. */
public interface Products {
    @SuppressWarnings("unchecked")
    private static <T> T at(Object[] values, int i) { return (T) values[i]; }

    record P1<F extends K1, T1>(App<F, T1> t1) {
        public <T2> P2<F, T1, T2> and(App<F, T2> t2) { return new P2<>(t1, t2); }
        public <T2, T3> P3<F, T1, T2, T3> and(P2<F, T2, T3> p) { return new P3<>(t1, p.t1(), p.t2()); }
        public <T2, T3, T4> P4<F, T1, T2, T3, T4> and(P3<F, T2, T3, T4> p) { return new P4<>(t1, p.t1(), p.t2(), p.t3()); }
        /**
         * Unlike DataFixerUpper, whose apply methods call the applicative's map and ap, every
         * apply here goes through this stub's combine.
         */
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) {
            return instance.combine(List.of(t1), v -> function.apply(at(v, 0)));
        }
    }

    record P2<F extends K1, T1, T2>(App<F, T1> t1, App<F, T2> t2) {
        public <T3> P3<F, T1, T2, T3> and(App<F, T3> t3) { return new P3<>(t1, t2, t3); }
        public <T3, T4> P4<F, T1, T2, T3, T4> and(P2<F, T3, T4> p) { return new P4<>(t1, t2, p.t1(), p.t2()); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, BiFunction<T1, T2, R> function) {
            return instance.combine(List.of(t1, t2), v -> function.apply(at(v, 0), at(v, 1)));
        }
    }

    record P3<F extends K1, T1, T2, T3>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) {
        public <T4> P4<F, T1, T2, T3, T4> and(App<F, T4> t4) { return new P4<>(t1, t2, t3, t4); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function3<T1, T2, T3, R> function) {
            return instance.combine(List.of(t1, t2, t3), v -> function.apply(at(v, 0), at(v, 1), at(v, 2)));
        }
    }

    record P4<F extends K1, T1, T2, T3, T4>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function4<T1, T2, T3, T4, R> function) {
            return instance.combine(List.of(t1, t2, t3, t4), v -> function.apply(at(v, 0), at(v, 1), at(v, 2), at(v, 3)));
        }
    }
}
