/*
 * Binds the AI screen layout, a LinearLayout root with many buttons, chips, chip groups, text
 * fields, dropdowns, sections and two scroll containers, to final typed fields. Callers use
 * inflate, or bind on an already inflated root. Both paths end in bind, which resolves every ID in
 * a fixed sequence and calls the private constructor only when all lookups succeed. The first
 * missing ID aborts binding with a NullPointerException carrying that ID's resource name. A
 * binding stays tied to the one view tree it was built from.
 */
package com.sr.ghostnexus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.sr.ghostnexus.R;

/**
 * Every public field is non-null once an instance exists, because bind constructs it only after
 * each lookup passed its null check; code using the fields needs no null guards but must rebind
 * after inflating a new tree.
 */
public final class FragmentAiBinding implements ViewBinding {
    /**
     * The LinearLayout that bind was given; getRoot returns this same object, the one the child
     * lookups searched.
     */
    private final LinearLayout rootView;

    /**
     * aiScrollView is a framework ScrollView while chatMessagesScroll is an androidx
     * NestedScrollView; neither type casts to the other, so the layout must use the matching class
     * for each ID.
     */
    public final ScrollView aiScrollView;

    public final MaterialButton attachImageButton;

    public final TextView attachedImageValue;

    public final ImageButton backButton;

    public final TextView capabilitiesText;

    /**
     * chatMessagesContainer and chatMessagesScroll are found independently; nothing here checks
     * that the container sits inside the scroll view.
     */
    public final LinearLayout chatMessagesContainer;

    public final NestedScrollView chatMessagesScroll;

    public final MaterialButton clearAllAiDataButton;

    public final MaterialButton clearChatButton;

    public final TextView compatibilityText;

    /**
     * Declared AutoCompleteTextView, like modelDropdown; any list or adapter they show is set by
     * callers, as the binding only holds the views.
     */
    public final AutoCompleteTextView contextDropdown;

    public final TextView engineStatusText;

    public final TextView imageModuleStatus;

    /**
     * The three imagePreset chips and their ChipGroup are separate fields; bind does not verify
     * that the chips are children of that group, so the layout alone decides it.
     */
    public final Chip imagePresetBalancedChip;

    public final ChipGroup imagePresetChipGroup;

    public final Chip imagePresetFastChip;

    public final TextView imagePresetHint;

    public final TextView imagePresetLabel;

    public final Chip imagePresetQualityChip;

    public final MaterialButton importImageModuleButton;

    public final MaterialButton importModelButton;

    public final MaterialButton importVoiceModuleButton;

    public final MaterialButton loadModelButton;

    /**
     * modeChatChip, modeImageChip and modeVisionChip relate to modeChipGroup the same way, each
     * resolved by its own ID.
     */
    public final Chip modeChatChip;

    public final ChipGroup modeChipGroup;

    public final Chip modeImageChip;

    public final Chip modeVisionChip;

    public final LinearLayout modelCatalogContainer;

    public final TextView modelDownloadStatus;

    public final AutoCompleteTextView modelDropdown;

    public final TextView modelFolderValue;

    public final LinearLayout modelHubContent;

    public final LinearLayout modelHubSection;

    public final TextView modelInfoText;

    public final LinearLayout modulesContent;

    public final LinearLayout modulesSection;

    public final EditText promptInput;

    public final MaterialButton refreshModelsButton;

    public final MaterialButton sendButton;

    public final MaterialButton stopButton;

    public final LinearLayout studioSection;

    public final MaterialButton toggleModelHubButton;

    public final MaterialButton toggleModulesButton;

    public final TextView voiceModuleStatus;

    public final ChipGroup workspaceChipGroup;

    public final Chip workspaceLibraryChip;

    public final Chip workspaceStudioChip;

    public final TextView workspaceSummaryText;

    /**
     * Private, with one parameter per field in the same order as the call in bind. Adding a view
     * means changing the field, this list, the assignments and that call together, since arguments
     * of the same type can be swapped without a compile error.
     */
    private FragmentAiBinding(final LinearLayout rootView, final ScrollView aiScrollView,
            final MaterialButton attachImageButton, final TextView attachedImageValue,
            final ImageButton backButton, final TextView capabilitiesText,
            final LinearLayout chatMessagesContainer, final NestedScrollView chatMessagesScroll,
            final MaterialButton clearAllAiDataButton, final MaterialButton clearChatButton,
            final TextView compatibilityText, final AutoCompleteTextView contextDropdown,
            final TextView engineStatusText, final TextView imageModuleStatus,
            final Chip imagePresetBalancedChip, final ChipGroup imagePresetChipGroup,
            final Chip imagePresetFastChip, final TextView imagePresetHint,
            final TextView imagePresetLabel, final Chip imagePresetQualityChip,
            final MaterialButton importImageModuleButton, final MaterialButton importModelButton,
            final MaterialButton importVoiceModuleButton, final MaterialButton loadModelButton,
            final Chip modeChatChip, final ChipGroup modeChipGroup, final Chip modeImageChip,
            final Chip modeVisionChip, final LinearLayout modelCatalogContainer,
            final TextView modelDownloadStatus, final AutoCompleteTextView modelDropdown,
            final TextView modelFolderValue, final LinearLayout modelHubContent,
            final LinearLayout modelHubSection, final TextView modelInfoText,
            final LinearLayout modulesContent, final LinearLayout modulesSection,
            final EditText promptInput, final MaterialButton refreshModelsButton,
            final MaterialButton sendButton, final MaterialButton stopButton,
            final LinearLayout studioSection, final MaterialButton toggleModelHubButton,
            final MaterialButton toggleModulesButton, final TextView voiceModuleStatus,
            final ChipGroup workspaceChipGroup, final Chip workspaceLibraryChip,
            final Chip workspaceStudioChip, final TextView workspaceSummaryText) {
        this.rootView = rootView;
        this.aiScrollView = aiScrollView;
        this.attachImageButton = attachImageButton;
        this.attachedImageValue = attachedImageValue;
        this.backButton = backButton;
        this.capabilitiesText = capabilitiesText;
        this.chatMessagesContainer = chatMessagesContainer;
        this.chatMessagesScroll = chatMessagesScroll;
        this.clearAllAiDataButton = clearAllAiDataButton;
        this.clearChatButton = clearChatButton;
        this.compatibilityText = compatibilityText;
        this.contextDropdown = contextDropdown;
        this.engineStatusText = engineStatusText;
        this.imageModuleStatus = imageModuleStatus;
        this.imagePresetBalancedChip = imagePresetBalancedChip;
        this.imagePresetChipGroup = imagePresetChipGroup;
        this.imagePresetFastChip = imagePresetFastChip;
        this.imagePresetHint = imagePresetHint;
        this.imagePresetLabel = imagePresetLabel;
        this.imagePresetQualityChip = imagePresetQualityChip;
        this.importImageModuleButton = importImageModuleButton;
        this.importModelButton = importModelButton;
        this.importVoiceModuleButton = importVoiceModuleButton;
        this.loadModelButton = loadModelButton;
        this.modeChatChip = modeChatChip;
        this.modeChipGroup = modeChipGroup;
        this.modeImageChip = modeImageChip;
        this.modeVisionChip = modeVisionChip;
        this.modelCatalogContainer = modelCatalogContainer;
        this.modelDownloadStatus = modelDownloadStatus;
        this.modelDropdown = modelDropdown;
        this.modelFolderValue = modelFolderValue;
        this.modelHubContent = modelHubContent;
        this.modelHubSection = modelHubSection;
        this.modelInfoText = modelInfoText;
        this.modulesContent = modulesContent;
        this.modulesSection = modulesSection;
        this.promptInput = promptInput;
        this.refreshModelsButton = refreshModelsButton;
        this.sendButton = sendButton;
        this.stopButton = stopButton;
        this.studioSection = studioSection;
        this.toggleModelHubButton = toggleModelHubButton;
        this.toggleModulesButton = toggleModulesButton;
        this.voiceModuleStatus = voiceModuleStatus;
        this.workspaceChipGroup = workspaceChipGroup;
        this.workspaceLibraryChip = workspaceLibraryChip;
        this.workspaceStudioChip = workspaceStudioChip;
        this.workspaceSummaryText = workspaceSummaryText;
    }

    /**
     * Returns the root as LinearLayout rather than View, so callers can use LinearLayout methods
     * without casting.
     */
    @Override
    public @NonNull LinearLayout getRoot() {
        return rootView;
    }

    /**
     * For callers that place the root themselves; equal to the three-argument form with a null
     * parent and no attaching.
     */
    public static @NonNull FragmentAiBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation always passes false so the returned View is the layout root, not the parent. When
     * a parent is given it still supplies the root's layout params, and addView afterwards does
     * the attaching. With attachToParent true and a null parent, addView throws
     * NullPointerException.
     */
    public static @NonNull FragmentAiBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent, final boolean attachToParent) {
        final View root = inflater.inflate(R.layout.fragment_ai, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks every required child in sequence and builds the binding only if all are present; any
     * missing one ends the labeled block early.
     */
    public static @NonNull FragmentAiBinding bind(@NonNull final View rootView) {
        // Declared outside the block so its last assigned value survives the break and can be
        // turned into a name for the error.
        int id;
        missingId: {
            // Lookups run in alphabetical order of ID name, which fixes which view is reported
            // when several are absent: with both stopButton and backButton missing, the message
            // names backButton.
            id = R.id.aiScrollView;
            // The generic result of findChildViewById is cast to ScrollView at this assignment, so
            // a different class under the ID throws ClassCastException before the null check is
            // reached.
            final ScrollView aiScrollView = ViewBindings.findChildViewById(rootView, id);
            if (aiScrollView == null) {
                break missingId;
            }

            id = R.id.attachImageButton;
            // A plain android.widget.Button under this ID fails the cast, since MaterialButton is
            // a subclass of Button and not the reverse.
            final MaterialButton attachImageButton = ViewBindings.findChildViewById(rootView, id);
            if (attachImageButton == null) {
                break missingId;
            }

            id = R.id.attachedImageValue;
            final TextView attachedImageValue = ViewBindings.findChildViewById(rootView, id);
            if (attachedImageValue == null) {
                break missingId;
            }

            id = R.id.backButton;
            // Typed ImageButton, so a MaterialButton under this ID would not satisfy the cast even
            // if it shows only an icon.
            final ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.capabilitiesText;
            final TextView capabilitiesText = ViewBindings.findChildViewById(rootView, id);
            if (capabilitiesText == null) {
                break missingId;
            }

            id = R.id.chatMessagesContainer;
            // Only the container itself is looked up; views added to it later do not affect
            // binding, which happens once.
            final LinearLayout chatMessagesContainer = ViewBindings.findChildViewById(rootView, id);
            if (chatMessagesContainer == null) {
                break missingId;
            }

            id = R.id.chatMessagesScroll;
            // NestedScrollView comes from androidx.core; a framework ScrollView under this ID
            // fails the cast, the reverse of the aiScrollView case.
            final NestedScrollView chatMessagesScroll = ViewBindings.findChildViewById(rootView, id);
            if (chatMessagesScroll == null) {
                break missingId;
            }

            id = R.id.clearAllAiDataButton;
            final MaterialButton clearAllAiDataButton = ViewBindings.findChildViewById(rootView, id);
            if (clearAllAiDataButton == null) {
                break missingId;
            }

            id = R.id.clearChatButton;
            final MaterialButton clearChatButton = ViewBindings.findChildViewById(rootView, id);
            if (clearChatButton == null) {
                break missingId;
            }

            id = R.id.compatibilityText;
            final TextView compatibilityText = ViewBindings.findChildViewById(rootView, id);
            if (compatibilityText == null) {
                break missingId;
            }

            id = R.id.contextDropdown;
            final AutoCompleteTextView contextDropdown = ViewBindings.findChildViewById(rootView, id);
            if (contextDropdown == null) {
                break missingId;
            }

            id = R.id.engineStatusText;
            final TextView engineStatusText = ViewBindings.findChildViewById(rootView, id);
            if (engineStatusText == null) {
                break missingId;
            }

            id = R.id.imageModuleStatus;
            final TextView imageModuleStatus = ViewBindings.findChildViewById(rootView, id);
            if (imageModuleStatus == null) {
                break missingId;
            }

            id = R.id.imagePresetBalancedChip;
            // For a missing chip the error names the chip's own ID, e.g. ending in
            // id/imagePresetBalancedChip, even when its ChipGroup is present.
            final Chip imagePresetBalancedChip = ViewBindings.findChildViewById(rootView, id);
            if (imagePresetBalancedChip == null) {
                break missingId;
            }

            id = R.id.imagePresetChipGroup;
            // Looked up after the balanced chip and before the fast chip, an order set only by
            // sorting the ID names.
            final ChipGroup imagePresetChipGroup = ViewBindings.findChildViewById(rootView, id);
            if (imagePresetChipGroup == null) {
                break missingId;
            }

            id = R.id.imagePresetFastChip;
            final Chip imagePresetFastChip = ViewBindings.findChildViewById(rootView, id);
            if (imagePresetFastChip == null) {
                break missingId;
            }

            id = R.id.imagePresetHint;
            final TextView imagePresetHint = ViewBindings.findChildViewById(rootView, id);
            if (imagePresetHint == null) {
                break missingId;
            }

            id = R.id.imagePresetLabel;
            final TextView imagePresetLabel = ViewBindings.findChildViewById(rootView, id);
            if (imagePresetLabel == null) {
                break missingId;
            }

            id = R.id.imagePresetQualityChip;
            final Chip imagePresetQualityChip = ViewBindings.findChildViewById(rootView, id);
            if (imagePresetQualityChip == null) {
                break missingId;
            }

            id = R.id.importImageModuleButton;
            final MaterialButton importImageModuleButton = ViewBindings.findChildViewById(rootView, id);
            if (importImageModuleButton == null) {
                break missingId;
            }

            id = R.id.importModelButton;
            final MaterialButton importModelButton = ViewBindings.findChildViewById(rootView, id);
            if (importModelButton == null) {
                break missingId;
            }

            id = R.id.importVoiceModuleButton;
            final MaterialButton importVoiceModuleButton = ViewBindings.findChildViewById(rootView, id);
            if (importVoiceModuleButton == null) {
                break missingId;
            }

            id = R.id.loadModelButton;
            final MaterialButton loadModelButton = ViewBindings.findChildViewById(rootView, id);
            if (loadModelButton == null) {
                break missingId;
            }

            id = R.id.modeChatChip;
            // Chip extends CompoundButton, so a plain CheckBox or RadioButton under this ID would
            // not pass the cast.
            final Chip modeChatChip = ViewBindings.findChildViewById(rootView, id);
            if (modeChatChip == null) {
                break missingId;
            }

            id = R.id.modeChipGroup;
            final ChipGroup modeChipGroup = ViewBindings.findChildViewById(rootView, id);
            if (modeChipGroup == null) {
                break missingId;
            }

            id = R.id.modeImageChip;
            final Chip modeImageChip = ViewBindings.findChildViewById(rootView, id);
            if (modeImageChip == null) {
                break missingId;
            }

            id = R.id.modeVisionChip;
            final Chip modeVisionChip = ViewBindings.findChildViewById(rootView, id);
            if (modeVisionChip == null) {
                break missingId;
            }

            id = R.id.modelCatalogContainer;
            final LinearLayout modelCatalogContainer = ViewBindings.findChildViewById(rootView, id);
            if (modelCatalogContainer == null) {
                break missingId;
            }

            id = R.id.modelDownloadStatus;
            final TextView modelDownloadStatus = ViewBindings.findChildViewById(rootView, id);
            if (modelDownloadStatus == null) {
                break missingId;
            }

            id = R.id.modelDropdown;
            // A Spinner under this ID would fail here, since the field requires an
            // AutoCompleteTextView.
            final AutoCompleteTextView modelDropdown = ViewBindings.findChildViewById(rootView, id);
            if (modelDropdown == null) {
                break missingId;
            }

            id = R.id.modelFolderValue;
            final TextView modelFolderValue = ViewBindings.findChildViewById(rootView, id);
            if (modelFolderValue == null) {
                break missingId;
            }

            id = R.id.modelHubContent;
            final LinearLayout modelHubContent = ViewBindings.findChildViewById(rootView, id);
            if (modelHubContent == null) {
                break missingId;
            }

            id = R.id.modelHubSection;
            final LinearLayout modelHubSection = ViewBindings.findChildViewById(rootView, id);
            if (modelHubSection == null) {
                break missingId;
            }

            id = R.id.modelInfoText;
            final TextView modelInfoText = ViewBindings.findChildViewById(rootView, id);
            if (modelInfoText == null) {
                break missingId;
            }

            id = R.id.modulesContent;
            final LinearLayout modulesContent = ViewBindings.findChildViewById(rootView, id);
            if (modulesContent == null) {
                break missingId;
            }

            id = R.id.modulesSection;
            final LinearLayout modulesSection = ViewBindings.findChildViewById(rootView, id);
            if (modulesSection == null) {
                break missingId;
            }

            id = R.id.promptInput;
            // The only field declared as a plain EditText, so any EditText subclass under this ID
            // passes the cast.
            final EditText promptInput = ViewBindings.findChildViewById(rootView, id);
            if (promptInput == null) {
                break missingId;
            }

            id = R.id.refreshModelsButton;
            final MaterialButton refreshModelsButton = ViewBindings.findChildViewById(rootView, id);
            if (refreshModelsButton == null) {
                break missingId;
            }

            id = R.id.sendButton;
            final MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
            if (sendButton == null) {
                break missingId;
            }

            id = R.id.stopButton;
            final MaterialButton stopButton = ViewBindings.findChildViewById(rootView, id);
            if (stopButton == null) {
                break missingId;
            }

            id = R.id.studioSection;
            final LinearLayout studioSection = ViewBindings.findChildViewById(rootView, id);
            if (studioSection == null) {
                break missingId;
            }

            id = R.id.toggleModelHubButton;
            // Toggle buttons are bound like every other MaterialButton; whatever visibility they
            // control is wired up by callers.
            final MaterialButton toggleModelHubButton = ViewBindings.findChildViewById(rootView, id);
            if (toggleModelHubButton == null) {
                break missingId;
            }

            id = R.id.toggleModulesButton;
            final MaterialButton toggleModulesButton = ViewBindings.findChildViewById(rootView, id);
            if (toggleModulesButton == null) {
                break missingId;
            }

            id = R.id.voiceModuleStatus;
            final TextView voiceModuleStatus = ViewBindings.findChildViewById(rootView, id);
            if (voiceModuleStatus == null) {
                break missingId;
            }

            id = R.id.workspaceChipGroup;
            final ChipGroup workspaceChipGroup = ViewBindings.findChildViewById(rootView, id);
            if (workspaceChipGroup == null) {
                break missingId;
            }

            id = R.id.workspaceLibraryChip;
            final Chip workspaceLibraryChip = ViewBindings.findChildViewById(rootView, id);
            if (workspaceLibraryChip == null) {
                break missingId;
            }

            id = R.id.workspaceStudioChip;
            final Chip workspaceStudioChip = ViewBindings.findChildViewById(rootView, id);
            if (workspaceStudioChip == null) {
                break missingId;
            }

            id = R.id.workspaceSummaryText;
            // Last lookup; reaching the next line means every ID resolved to a view of its
            // declared class.
            final TextView workspaceSummaryText = ViewBindings.findChildViewById(rootView, id);
            if (workspaceSummaryText == null) {
                break missingId;
            }

            // The cast requires the root handed to bind to be a LinearLayout; the arguments follow
            // the constructor's parameter order.
            return new FragmentAiBinding((LinearLayout) rootView, aiScrollView, attachImageButton,
                    attachedImageValue, backButton, capabilitiesText, chatMessagesContainer,
                    chatMessagesScroll, clearAllAiDataButton, clearChatButton, compatibilityText,
                    contextDropdown, engineStatusText, imageModuleStatus, imagePresetBalancedChip,
                    imagePresetChipGroup, imagePresetFastChip, imagePresetHint, imagePresetLabel,
                    imagePresetQualityChip, importImageModuleButton, importModelButton,
                    importVoiceModuleButton, loadModelButton, modeChatChip, modeChipGroup,
                    modeImageChip, modeVisionChip, modelCatalogContainer, modelDownloadStatus,
                    modelDropdown, modelFolderValue, modelHubContent, modelHubSection,
                    modelInfoText, modulesContent, modulesSection, promptInput,
                    refreshModelsButton, sendButton, stopButton, studioSection,
                    toggleModelHubButton, toggleModulesButton, voiceModuleStatus, workspaceChipGroup,
                    workspaceLibraryChip, workspaceStudioChip, workspaceSummaryText);
        }
        // Reached only through a break, when id still holds the ID whose lookup returned null;
        // getResourceName turns it into a package:id/entry string, and an ID these resources do
        // not know would throw Resources.NotFoundException instead.
        final String missingId = rootView.getResources().getResourceName(id);
        // concat appends the resource name to the fixed prefix, e.g. a message ending in
        // id/promptInput when that view is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
