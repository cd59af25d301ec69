// Stand-in for the view properties that the retired Kotlin Android Extensions plugin generated for activity_signup_email.
package kotlinx.android.synthetic.main.activity_signup_email

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.chess.online.boardfree.R

/**
 * Each property calls findViewById on every read, unlike the plugin's synthetic properties, which
 * cached the views they found for each activity.
 */
val Activity.txt_email_label: TextView get() = findViewById(R.id.txt_email_label)
val Activity.edt_signup_email: EditText get() = findViewById(R.id.edt_signup_email)
val Activity.txt_username_label: TextView get() = findViewById(R.id.txt_username_label)
val Activity.edt_signup_username: EditText get() = findViewById(R.id.edt_signup_username)
val Activity.txt_password_label: TextView get() = findViewById(R.id.txt_password_label)
val Activity.edt_signup_password: EditText get() = findViewById(R.id.edt_signup_password)
val Activity.txt_country_label: TextView get() = findViewById(R.id.txt_country_label)
val Activity.txt_country: TextView get() = findViewById(R.id.txt_country)
val Activity.img_country: ImageView get() = findViewById(R.id.img_country)
val Activity.img_password_visible: ImageView get() = findViewById(R.id.img_password_visible)
val Activity.btn_signup_continue: View get() = findViewById(R.id.btn_signup_continue)
