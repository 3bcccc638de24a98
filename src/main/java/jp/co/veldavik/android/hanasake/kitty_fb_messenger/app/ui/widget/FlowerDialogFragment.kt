/*
 * Shows a modal dialog screen with a title taken from a string resource and a body view supplied
 * by either the hosting activity or a target fragment that implements ContentGenerator. The
 * factories put the title id and the generator type into the arguments bundle. onViewCreated reads
 * them back, sets the title and asks the chosen generator for the body. The close button asks the
 * activity to close the modal dialog.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget

import android.app.Fragment
import android.os.Bundle
import android.support.annotation.StringRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.children
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.BaseFragment
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.closeModalDialog
import kotlinx.android.synthetic.main.fragment_flower_dialog.*

class FlowerDialogFragment : BaseFragment() {

    companion object {

        private const val ARG_NAME_TITLE = "Title"
        private const val ARG_NAME_CONTENT_GENERATOR_TYPE = "ContentGeneratorType"
        /**
         * Request code sent with setTargetFragment in the fragment overload.
         */
        private const val REQUEST_CODE_CONTENT_GENERATOR = 87129

        /**
         * With this overload the hosting activity supplies the body; if the activity does not
         * implement ContentGenerator, the body stays empty.
         */
        fun newInstance(
            @StringRes
            titleResId: Int
        ): FlowerDialogFragment {
            return newInstance(titleResId, ContentGeneratorType.ACTIVITY)
        }

        /**
         * The two bounds require a Fragment that is also a ContentGenerator, so the targetFragment
         * cast in generateContent matches for dialogs built here.
         */
        fun <T> newInstance(
            @StringRes
            titleResId: Int,
            generatorFragment: T
        ): FlowerDialogFragment where T : Fragment, T : ContentGenerator {

            val fragment = newInstance(titleResId, ContentGeneratorType.FRAGMENT)
            fragment.setTargetFragment(generatorFragment, REQUEST_CODE_CONTENT_GENERATOR)
            return fragment
        }

        private fun newInstance(
            @StringRes
            titleResId: Int,
            contentGeneratorType: ContentGeneratorType
        ): FlowerDialogFragment {

            val args = Bundle()
            args.putInt(ARG_NAME_TITLE, titleResId)
            // The enum is stored as its plain int id, and with() decodes it.
            args.putInt(ARG_NAME_CONTENT_GENERATOR_TYPE, contentGeneratorType.id)

            val fragment = FlowerDialogFragment()
            fragment.arguments = args
            return fragment
        }

        enum class ContentGeneratorType(val id: Int) {
            ACTIVITY(1),
            FRAGMENT(2)
            ;
            companion object {
                /**
                 * Maps a stored id back to its type; any id that is not 1 or 2 gives null.
                 */
                fun with(id: Int): ContentGeneratorType? {
                    return when(id) {
                        ACTIVITY.id -> ACTIVITY
                        FRAGMENT.id -> FRAGMENT
                        else -> null
                    }
                }
            }
        }

        interface ContentGenerator {
            fun generateDialogContent(): View?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_flower_dialog, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The children of the close button are made non-interactive so that touches on them reach
        // the button itself and its click listener.
        closeButton
            .children
            .forEach {
                it.isEnabled = false
                it.isClickable = false
                it.isFocusable = false
                it.isFocusableInTouchMode = false
            }

        closeButton
            .setOnClickListener { activity.closeModalDialog() }

        titleView
            .setText(titleResId)

        // When no generator is found or it returns null, the container stays empty.
        val content = generateContent()
        if (content != null) {
            contentContainer
                .addView(content)
        }
    }

    private val titleResId: Int
        // The `!!` throws if the fragment was created without a newInstance factory, since
        // arguments is then null.
        @StringRes
        get() = arguments!!.getInt(ARG_NAME_TITLE)

    // A missing key reads as 0, which with() turns into null, so no body is generated.
    private val contentGeneratorType: ContentGeneratorType?
        get() = arguments!!.getInt(ARG_NAME_CONTENT_GENERATOR_TYPE, 0)
                .run { ContentGeneratorType.with(this) }

    // The dialog body comes from the hosting activity or the target fragment, whichever was requested
    private fun generateContent(): View? {
        // `as?` gives null when the host does not implement ContentGenerator, so the dialog shows
        // no body instead of throwing.
        val generator = when (contentGeneratorType) {
            ContentGeneratorType.ACTIVITY -> activity as? ContentGenerator
            ContentGeneratorType.FRAGMENT -> targetFragment as? ContentGenerator
            null -> null
        }
        return generator?.generateDialogContent()
    }
}
