package tech.pritafen.eitri.android.example

import androidx.appcompat.app.AppCompatActivity

/** The example host app's launcher activity, where a restart lands. */
class ExampleHostActivity : AppCompatActivity()
