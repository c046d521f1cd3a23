/*
 * Draws a full-width clickable row with a leading glyph, a label of up to two lines and a trailing
 * chevron, over a translucent background with rounded corners.
 */
package app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.license.Glyphs

@Composable
internal fun AnimatedVisibilityScope.ChevronRowContent(verticalPadding: Float, onClick: () -> Unit, label: String?) {
                    // Modifier order matters here: the top padding sits outside the clip so the
                    // gap stays untinted, clip comes before background so the tint is rounded, and
                    // the inner padding comes after clickable so the whole padded area responds to
                    // taps.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = verticalPadding.dp)
                            .clip(RoundedCornerShape(8f.dp))
                            .background(Color.b.copy(alpha = 0.24f))
                            .clickable(onClick = onClick)
                            .padding(
                                horizontal = 14.dp,
                                vertical = 8f.dp,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Glyphs.Glyph(Glyphs.leading)
                        Spacer(Modifier.width(10.dp))
                        // A null label shows as empty text, and weight(1f) gives the label all the
                        // width left after the glyph, spacer and chevron, so long text is cut with
                        // an ellipsis instead of pushing the chevron off the row.
                        Text(
                            label ?: "",
                            modifier = Modifier.weight(1f),
                            color = Color.d_2,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        Text("\u203A", modifier = Modifier.padding(start = 8f.dp), color = Color.d_2, fontSize = 16.sp)
                    }
                }
