package app.ui3

fun finishOrEmpty(b_: qh.b_2): qh.b_2 {
    b_.h()
    b_.c = true
    // Sets the flag c after calling h. When b is zero or less, the shared qh.b_2.d is returned in
    // place of b_.
    return if (b_.b > 0) b_ else qh.b_2.d
}

fun createBuffer(): qh.b_2 = qh.b_2(10)
