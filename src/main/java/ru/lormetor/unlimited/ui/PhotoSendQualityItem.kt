/*
 * Renders a settings card where the user picks one of three photo send quality levels as filter
 * chips. The current choice lives in a MutableState owned by the caller, and each chip's selected
 * flag is derived from it during composition. A click saves the choice to the repository, copies
 * it into that state so the chips recompose, then writes a saved message into the shared status
 * state.
 */
package ru.lormetor.unlimited.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.lormetor.unlimited.R
import ru.lormetor.unlimited.data.MessengerRepository
import ru.lormetor.unlimited.data.MessengerRepository.PhotoSendQuality

/**
 * Takes its dependencies as constructor fields, so invoke needs only the lazy item scope.
 */
internal class PhotoSendQualityItem(
  private val repo: MessengerRepository,
  private val ctx: Context,
  private val photoSendQuality: MutableState<PhotoSendQuality>,
  private val status: MutableState<String>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    Card(
      modifier =
        Modifier
          .fillMaxWidth()
          .padding(bottom = 10.dp)
    ) {
      Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
      ) {
        Text(stringResource(R.string.settings_photo_send_quality_title), style = MaterialTheme.typography.titleMedium)
        Text(
          stringResource(R.string.settings_photo_send_quality_hint),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall
        )
        Row(
          modifier =
            Modifier
              .fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top
        ) {
          // Reading photoSendQuality.value here makes a change from any chip recompose all three.
          // At most one chip is selected, because each compares against a different constant.
          val compact: Boolean =
            photoSendQuality.value == PhotoSendQuality.COMPACT
          // The click handler is remembered with repo and ctx as keys, so the same lambda is
          // reused across recompositions unless one of those changes.
          FilterChip(
            selected = compact,
            onClick =
              remember(repo, ctx) {
                {
                  // The repository is written first, so if this call throws, the state and status
                  // keep their old values.
                  repo.setPhotoSendQuality(PhotoSendQuality.COMPACT)
                  photoSendQuality.value = PhotoSendQuality.COMPACT
                  // ctx.getString is used instead of stringResource because this runs in a click
                  // callback, outside composition.
                  status.value = ctx.getString(R.string.settings_photo_send_quality_saved)
                }
              },
            label = { Text(stringResource(R.string.photo_send_quality_compact)) },
          )
          val balanced: Boolean =
            photoSendQuality.value == PhotoSendQuality.BALANCED
          FilterChip(
            selected = balanced,
            onClick =
              remember(repo, ctx) {
                {
                  repo.setPhotoSendQuality(PhotoSendQuality.BALANCED)
                  photoSendQuality.value = PhotoSendQuality.BALANCED
                  status.value = ctx.getString(R.string.settings_photo_send_quality_saved)
                }
              },
            label = { Text(stringResource(R.string.photo_send_quality_balanced)) },
          )
          val high: Boolean =
            photoSendQuality.value == PhotoSendQuality.HIGH
          FilterChip(
            selected = high,
            onClick =
              remember(repo, ctx) {
                {
                  // Same order as the other chips: save first, then update the UI state.
                  repo.setPhotoSendQuality(PhotoSendQuality.HIGH)
                  photoSendQuality.value = PhotoSendQuality.HIGH
                  status.value = ctx.getString(R.string.settings_photo_send_quality_saved)
                }
              },
            label = { Text(stringResource(R.string.photo_send_quality_high)) },
          )
        }
      }
    }
  }
}
