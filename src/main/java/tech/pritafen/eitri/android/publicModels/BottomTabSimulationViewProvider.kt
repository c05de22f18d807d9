package tech.pritafen.eitri.android.publicModels
