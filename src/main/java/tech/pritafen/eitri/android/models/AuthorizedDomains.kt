package tech.pritafen.eitri.android.models

/** Hosts whose Eitri app links the SDK accepts: a host passes when it ends with one of these. */
val AUTHORIZED_DOMAIN_SUFFIX = listOf("eitri.tech")
