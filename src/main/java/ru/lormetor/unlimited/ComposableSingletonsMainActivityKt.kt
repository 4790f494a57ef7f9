package ru.lormetor.unlimited

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds each composable lambda that captures nothing as one shared instance, so every
 * recomposition passes the same object and skipping can compare parameters by identity instead of
 * allocating a fresh lambda.
 */
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * composableLambdaInstance takes a key, a tracked flag and a body; the key must stay unique
     * and stable within this file, because the runtime uses it to match the lambda's group between
     * compositions.
     */
    internal val lambda_1: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1554514981, false, `ComposableSingletons$MainActivityKt$1`) as (RowScope, Composer, Int) -> Unit

    /**
     * The cast only restates the function shape; a caller invoking it with a different receiver or
     * arity fails at runtime with a ClassCastException, not at compile time.
     */
    internal val lambda_2: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1777232409, false, `ComposableSingletons$MainActivityKt$12`) as (RowScope, Composer, Int) -> Unit

    /**
     * Lambdas without a scope receiver take only the Composer and the changed-flags Int, so they
     * fit content slots that expect no RowScope or AnimatedVisibilityScope.
     */
    internal val lambda_3: (Composer, Int) -> Unit =
        composableLambdaInstance(1774985524, false, `ComposableSingletons$MainActivityKt$18`) as (Composer, Int) -> Unit

    internal val lambda_4: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1406189028, false, `ComposableSingletons$MainActivityKt$19`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_5: (Composer, Int) -> Unit =
        composableLambdaInstance(194012541, false, `ComposableSingletons$MainActivityKt$20`) as (Composer, Int) -> Unit

    internal val lambda_6: (Composer, Int) -> Unit =
        composableLambdaInstance(606918748, false, `ComposableSingletons$MainActivityKt$21`) as (Composer, Int) -> Unit

    internal val lambda_7: (Composer, Int) -> Unit =
        composableLambdaInstance(1830281533, false, `ComposableSingletons$MainActivityKt$22`) as (Composer, Int) -> Unit

    /**
     * Needs an AnimatedVisibilityScope receiver, so it can only be passed as the content of an
     * AnimatedVisibility call.
     */
    internal val lambda_8: (AnimatedVisibilityScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1681655710, false, `ComposableSingletons$MainActivityKt$23`) as (AnimatedVisibilityScope, Composer, Int) -> Unit

    internal val lambda_9: (Composer, Int) -> Unit =
        composableLambdaInstance(1703044756, false, `ComposableSingletons$MainActivityKt$24`) as (Composer, Int) -> Unit

    /**
     * The numbering of the body classes does not follow the lambda numbering, so look up a body by
     * the class named in the call, not by its position.
     */
    internal val lambda_10: (Composer, Int) -> Unit =
        composableLambdaInstance(-970883312, false, `ComposableSingletons$MainActivityKt$2`) as (Composer, Int) -> Unit

    internal val lambda_11: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-564452708, false, `ComposableSingletons$MainActivityKt$3`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_12: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1085313380, false, `ComposableSingletons$MainActivityKt$4`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_13: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-621976358, false, `ComposableSingletons$MainActivityKt$5`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_14: (Composer, Int) -> Unit =
        composableLambdaInstance(-1544556555, false, `ComposableSingletons$MainActivityKt$6`) as (Composer, Int) -> Unit

    internal val lambda_15: (Composer, Int) -> Unit =
        composableLambdaInstance(-1312888044, false, `ComposableSingletons$MainActivityKt$7`) as (Composer, Int) -> Unit

    internal val lambda_16: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-791176263, false, `ComposableSingletons$MainActivityKt$8`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_17: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(19343351, false, `ComposableSingletons$MainActivityKt$9`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_18: (Composer, Int) -> Unit =
        composableLambdaInstance(485435922, false, `ComposableSingletons$MainActivityKt$10`) as (Composer, Int) -> Unit

    internal val lambda_19: (Composer, Int) -> Unit =
        composableLambdaInstance(-1256787919, false, `ComposableSingletons$MainActivityKt$11`) as (Composer, Int) -> Unit

    internal val lambda_20: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1274154989, false, `ComposableSingletons$MainActivityKt$13`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_21: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1611091665, false, `ComposableSingletons$MainActivityKt$14`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_22: (Composer, Int) -> Unit =
        composableLambdaInstance(-225214676, false, `ComposableSingletons$MainActivityKt$15`) as (Composer, Int) -> Unit

    internal val lambda_23: (Composer, Int) -> Unit =
        composableLambdaInstance(1740039959, false, `ComposableSingletons$MainActivityKt$16`) as (Composer, Int) -> Unit

    internal val lambda_24: (Composer, Int) -> Unit =
        composableLambdaInstance(-933888109, false, `ComposableSingletons$MainActivityKt$17`) as (Composer, Int) -> Unit
}
