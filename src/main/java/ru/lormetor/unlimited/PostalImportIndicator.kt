/*
 * Shows progress for a postal import held in three shared states, with a cancel button underneath.
 * The indeterminate flag chooses between an animated bar and a bar filled from the fraction state.
 * The cancel button acts on whichever job the job state holds at click time.
 */
package ru.lormetor.unlimited

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Job

internal class PostalImportIndicator(
    private val postalImportIndeterminate: MutableState<Boolean>,
    private val postalImportFraction: MutableState<Float>,
    private val postalImportJob: MutableState<Job?>,
) {
    @Composable
    fun invoke() {
        Column {
                if (
                    postalImportIndeterminate.value
                ) {
                    LinearProgressIndicator(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                    )
                } else {
                    LinearProgressIndicator(
                        progress = {
                            postalImportFraction.value
                        },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                    )
                }
                TextButton(
                    onClick = {
                        postalImportJob.value?.cancel()
                    },
                    content = postalImportCancelLabel,
                )
            }
    }
}
