/*
 * Lazily builds a warning that a retained DNS response is dropped because the redirect byte budget
 * is full.
 */
package com.CalreZa.KLNEKit.DNS

class RetainedResponseDroppedWarning : () -> String {
    override fun invoke(): String = "Dropping retained DNS response because redirect byte budget is full"
}
