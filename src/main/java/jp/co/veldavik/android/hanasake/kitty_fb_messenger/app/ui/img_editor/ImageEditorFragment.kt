/*
 * An editing screen that lays stamps over a background image in decoView and then saves or shares
 * the result. A bottom menu slides between three stacked panels: step 0 is the theme list, 1 the
 * stamp list of selectedTheme, 2 the controller for one placed stamp. selectedTheme decides where
 * going back lands, and it is kept across recreation through the saved state. The save dialog
 * offers two actions, saving to the picture directory or sharing with FB Messenger. Both actions
 * show a loading indicator, export the decorated image, write it, close it and hide the indicator
 * again.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator

import java.io.File

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.getFBStampApp
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Image
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.events.ThemeInventoryUpdateEvent
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Stamp
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Theme
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.repositories.ThemeRepository
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.BaseFragment
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.hideLoadingIndicator
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.showLoadingIndicator
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.showModalDialog
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.shop.ShopActivity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.showError
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.showInfo
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.FlowerDialogFragment
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.adapter.StampImageListAdapter
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.adapter.ThemeImageListAdapter
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.cell_generator.SquareImageListCellGenerator

import kotlinx.android.synthetic.main.fragment_img_editor.*

class ImageEditorFragment : BaseFragment(), FlowerDialogFragment.Companion.ContentGenerator {

    // Remembers the last stamp placed by putStamp and where it went. location is the point used
    // for that stamp, and baseLocation is the start of the current row; x and y are compared
    // against 1 as fractions.
    private class StampLocationMarker(
            val stamp: Stamp,
            val location: PointF,
            val baseLocation: PointF
    )

    companion object {

        private val ARG_NAME_IMG_URI    = "ImageUri"
        private val STATE_NAME_SELECTED_THEME = "SelectedTheme"

        /**
         * Puts the URI in the arguments Bundle rather than a field, so rawImageUri can still read
         * it when Android recreates the fragment.
         */
        fun newInstance(imgUri: Uri) : ImageEditorFragment {
            val args = Bundle()
            args.putParcelable(ARG_NAME_IMG_URI, imgUri)
            val fragment = ImageEditorFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // Private fields.

    private var latestPostedImageFile: File? = null
    // Null while the theme list is in use; otherwise the theme whose stamps stampList currently
    // shows.
    private var selectedTheme: Theme? = null
    // Null until the first putStamp call.
    private var stampLocationMarker: StampLocationMarker? = null

    // Lifecycle methods.

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Theme goes into the Bundle as a Parcelable.
        outState.putParcelable(STATE_NAME_SELECTED_THEME, selectedTheme)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so only the field is restored here; neither the stamp list nor
        // the menu position is touched.
        selectedTheme = savedInstanceState?.getParcelable(STATE_NAME_SELECTED_THEME)
    }

    // Reads the URI stored by newInstance.
    private val rawImageUri: Uri
        get() = arguments.getParcelable(ARG_NAME_IMG_URI)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setNeedsSubscribeEvent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_img_editor, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        saveButton.setOnClickListener {
            openSaveDialog()
        }

        setupDecoView()
        setupThemeList()
        setupStampList()
        setupStampController()
    }

    override fun onResume() {
        super.onResume()
        // Redraws the theme list on every resume, for example after coming back from ShopActivity.
        themeList.adapter?.notifyDataSetChanged()
    }

    // Never called directly, only through the event subscription turned on in onCreate; redraws
    // the themes when the inventory changes.
    @Suppress("unused")
    fun onEvent(event: ThemeInventoryUpdateEvent) {
        themeList.adapter?.notifyDataSetChanged()
    }

    // Private methods.

    private fun setupDecoView() {
        decoView.imageLoader = PicassoImageLoader()

        decoView.backgroundImageUri = rawImageUri
        // Activating a stamp opens its controller panel. Deactivating it returns to the stamp
        // list, or to the theme list if no theme is selected.
        decoView.stampClickHandler = { stamp, activated ->
            if (activated) {
                showStampController(stamp)
            } else {
                goBackToStampList()
            }
        }
        decoView.stampDeleteHandler = {
            goBackToStampList()
        }
    }

    private fun setupThemeList() {
        themeList.shopButtonClickHandler = { openShop() }
        // The list is backed by ThemeRepository.ownThemeRepository; tapping a theme moves to its
        // stamps.
        val adapter = ThemeImageListAdapter(activity, ThemeRepository.ownThemeRepository, SquareImageListCellGenerator())
        adapter.themeClickHandler = { theme ->
            showStampList(theme)
        }
        themeList.adapter = adapter
    }

    private fun setupStampList() {
        stampList.backButtonClickHandler = {
            showThemeList()
        }
    }

    private fun setupStampController() {
        stampController.backButtonClickHandler = {
            goBackToStampList()
        }
    }

    // Clearing the theme makes goBackToStampList fall back to this panel.
    private fun showThemeList() {
        selectedTheme = null
        decoView.deactivateAllStamps()
        slideBottomMenuContents(0)
    }

    private fun showStampList(theme: Theme) {
        decoView.deactivateAllStamps()
        // The adapter is only rebuilt when another theme is picked. Picking the same theme again
        // keeps the existing list.
        if (theme != selectedTheme) {
            selectedTheme = theme

            val adapter = StampImageListAdapter(activity, theme, SquareImageListCellGenerator())
            adapter.stampClickHandler = { stamp ->
                putStamp(stamp)
            }
            stampList.setAdapter(adapter)
        }
        slideBottomMenuContents(1)
    }

    private fun showStampController(stampState: DecoView.StampState) {
        stampController.stampState = stampState
        slideBottomMenuContents(2)
    }

    // Used when leaving the stamp controller or when a stamp is deselected or deleted.
    private fun goBackToStampList() {
        val theme = selectedTheme
        if (theme != null) {
            showStampList(theme)
        } else {
            showThemeList()
        }
    }

    private fun slideBottomMenuContents(step: Int) {
        // Each panel is one bottom_menu_height tall, so the contents move up by height times step;
        // with a 100 px height, step 2 moves them to y = -200.
        val bottomMenuHeight: Float = resources.getDimensionPixelSize(R.dimen.bottom_menu_height).toFloat()
        // A hardware layer is used only during the 250 ms animation, and the end action removes
        // it.
        bottomMenuContents.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        bottomMenuContents.animate()
                .y(-bottomMenuHeight * step)
                .setDuration(250)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    bottomMenuContents.setLayerType(View.LAYER_TYPE_NONE, null)
                }
                .start()
    }

    private fun openSaveDialog() {
        
        val dialog = FlowerDialogFragment.newInstance(R.string.title_save, this)
        activity.showModalDialog(dialog)
    }

    private fun openShop() {
        ShopActivity.start(activity)
    }

    // FlowerDialogFragment calls this through ContentGenerator, since openSaveDialog passes this
    // fragment in.
    override fun generateDialogContent(): View? {
        val content = SaveDialogContent(activity)
        content.sendButtonClickHandler = {
            postImageToFBMessenger()
        }
        content.saveButtonClickHandler = {
            saveImage()
        }
        return content
    }

    // Repeated taps on the same Stamp instance fan the copies out diagonally. The first tap lets
    // decoView choose where the stamp goes and records (0,0). The second tap uses (0.05,-0.05) and
    // the third (0.10,-0.10). Tapping a different instance starts over, because the check uses
    // identity (===), not equality.
    private fun putStamp(stamp: Stamp) {

        val stampLocationMarker = stampLocationMarker

        if (stampLocationMarker?.stamp === stamp) {

            val diff = 0.05f

            val location = PointF(stampLocationMarker.location.x + diff, stampLocationMarker.location.y - diff)
            // The same baseLocation object is mutated and handed on to the new marker.
            val baseLocation = stampLocationMarker.baseLocation

            // Once x passes 1, the next row starts at x 0, 0.05 lower than the last row start.
            if (location.x > 1) {
                baseLocation.y += diff
                // The row start wraps back to the top after reaching 1.
                if (baseLocation.y >= 1) {
                    baseLocation.y = 0f
                }
                location.x = 0f
                location.y = baseLocation.y
            }

            decoView.addStamp(stamp, location)

            this.stampLocationMarker = StampLocationMarker(stamp, location, baseLocation)

        } else {
            this.stampLocationMarker = StampLocationMarker(stamp, PointF(0f, 0f), PointF(0f, 0f))
            decoView.addStamp(stamp)
        }
    }

    private fun saveImage() {
        // The indicator is hidden in the write callback. If the export fails, exportCurrentImage
        // hides it instead.
        activity.showLoadingIndicator()
        exportCurrentImage { img ->
            val dirName: String = resources.getString(R.string.image_saved_dir_name)
            img.saveToPictureDirectory(activity, dirName, "image") { success, imageFile ->
                activity?.hideLoadingIndicator()
                // The image is closed once it has been written, whatever the outcome.
                img.close()
                if (success) {
                    AlertDialog.Builder(activity).showInfo(R.string.msg_save_img_success)
                } else {
                    AlertDialog.Builder(activity).showError(R.string.msg_save_img_failure)
                }
            }
        }
    }

    private fun postImageToFBMessenger() {
        activity.showLoadingIndicator()
        exportCurrentImage { img ->
            val dirName: String = resources.getString(R.string.image_saved_dir_name)
            // Writes to a public temporary location so another app can open the file through a
            // file URI.
            img.saveToPublicTemporaryDirectory(activity, dirName, "image") { success, imageFile ->
                
                activity?.hideLoadingIndicator()
                img.close()
                val app = activity?.getFBStampApp()
                // Sharing needs both a successful write and a reachable app object; if either is
                // missing, the error branch runs.
                if (success && app != null) {
                    // Kept so the callback in onActivityResult can delete the file later.
                    this.latestPostedImageFile = imageFile
                    app.fbMessengerManager.
                            shareContent(activity, Uri.fromFile(imageFile), img.mimeType.stringExpression)
                } else {
                    this.latestPostedImageFile = null
                    // A failed write may still leave a file behind, so any file returned is
                    // removed.
                    imageFile?.delete()
                    AlertDialog.Builder(activity).showError(R.string.msg_post_to_fb_messenger_failure)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes the result on to fbMessengerManager, with a callback that deletes the last posted
        // temporary file and forgets it.
        activity.getFBStampApp()?.let {
            it.fbMessengerManager.onActivityResult(requestCode, resultCode, data) {
                latestPostedImageFile?.delete()
                latestPostedImageFile = null
            }
        }
    }

    private fun exportCurrentImage(success: (Image) -> Unit) {
        // The view may already be destroyed when a dialog button fires, and then nothing is
        // exported. Either way without an image, the loading indicator shown by the caller is
        // hidden again.
        if (decoView != null) {
            // A null image counts as a failure. The same save-failure message is shown even when
            // the caller was sharing.
            decoView.export { img ->
                if (img != null) {
                    success(img)
                } else {
                    activity?.hideLoadingIndicator()
                    AlertDialog.Builder(activity).showError(R.string.msg_save_img_failure)
                }
            }
        } else {
            activity?.hideLoadingIndicator()
        }
    }

    // Destructors.

    override fun onDestroy() {
        super.onDestroy()
    }
}
