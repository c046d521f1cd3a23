package app.collections

// Finishes the builder and hands back the shared empty set when nothing was added.
fun qh.h_2.withFallback(): qh.h_2 {
  val backing = a
  backing.b()
  return if (backing.j > 0) this else qh.h_2.b
}
