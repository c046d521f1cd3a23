/*
 * Supplies the fixed text for dropping a retained response once the redirect byte budget is full.
 */
package com.CalreZa.KLNEKit.DNS

private class RetainedResponseDropped : () -> String {
    override fun invoke(): String {
        return "Dropping retained DNS response because redirect byte budget is full"
    }
}
