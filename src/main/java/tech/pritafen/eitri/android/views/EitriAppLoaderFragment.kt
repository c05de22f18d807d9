package tech.pritafen.eitri.android.views

/**
 * File-private key whose name marks it for the JSON form of the loader input.
 */
private const val PARAM_JSON_EITRI_APP_LOADER_INPUT = "paramJsonEitriAppLoaderInput"
