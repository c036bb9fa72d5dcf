/*
 * Builds the account settings page: a card panel that shows an empty-state prompt when no users
 * are known and otherwise a user list beside a list of login features. Coroutines on the UI thread
 * collect the login service's flows to switch cards, rebuild the list model and resize the list
 * panel. Selecting a user writes it to selectedUserFlow, which each feature's button watches to
 * update its label and enabled state and reads again when clicked. The page holds no settings, so
 * reset, apply and isModified do nothing.
 */
package com.google.gct.login2.settings

import com.android.tools.adtui.stdui.ActionData
import com.android.tools.adtui.stdui.EmptyStatePanel
import com.android.tools.adtui.stdui.LabelData
import com.android.tools.adtui.stdui.NewLineChunk
import com.android.tools.adtui.stdui.TextChunk
import com.android.tools.adtui.ui.DynamicRendererList
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.flags.StudioFlags
import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.google.gct.login2.PreferredUser
import com.google.gct.login2.ui.GoogleLoginUI
import com.google.gct.login2.ui.UsersListCellRenderer
import com.google.gct.login2.ui.onboarding.GoogleSignInWizard
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.options.ConfigurableUi
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.ui.JBColor
import com.intellij.ui.RelativeFont
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.TitledSeparator
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.AnActionLink
import com.intellij.ui.components.BrowserLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.Collections

import javax.swing.Box
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListSelectionModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

import org.jetbrains.annotations.VisibleForTesting

class GoogleLoginApplicationSettingsConfigurableUi : ConfigurableUi<Unit>, Disposable {
  /**
   * Coroutines are bound to this object as a disposable, and ModalityState.any() lets the
   * UI-thread collectors run while the modal settings dialog is open.
   */
  private val scope = AndroidCoroutineScope(this, AndroidDispatchers.uiThread(ModalityState.any()))
  /**
   * The service is looked up on every access instead of being cached in a field.
   */
  private val service: GoogleLoginService
    get() = GoogleLoginService.getInstance()

  /**
   * Null means no user is selected. Every feature button reads this value and watches it for
   * changes.
   */
  private val selectedUserFlow = MutableStateFlow<CredentialedUser?>(null)

  override fun reset(settings: Unit) {}
  override fun isModified(settings: Unit): Boolean = false
  override fun apply(settings: Unit) {}

  override fun getComponent(): JComponent {
    val mainLayout = CardLayout()
    val mainComponent = JPanel(mainLayout)
    val cardMainPanel = JPanel(BorderLayout()).apply {
      add(createUserListPanel(), BorderLayout.WEST)
      add(createFeatureListPanel(), BorderLayout.CENTER)
    }
    val cardEmptyPanel = EmptyStatePanel(
      LabelData(
        TextChunk("No Google accounts added"),
        NewLineChunk,
        TextChunk("Add a Google account to start using features like Gemini, Device"),
        NewLineChunk,
        TextChunk("Streaming, and App Quality Insights with Crashlytics.")),
      actionData = ActionData("Add an account...") {
        if (StudioFlags.ENABLE_COMBINED_LOGIN_UI.get()) {
          GoogleSignInWizard().show()
        } else {
          service.logInAsync(preselectedUser = PreferredUser.None, parent = mainComponent)
        }
      })
    mainComponent.add(cardMainPanel, "main")
    mainComponent.add(cardEmptyPanel, "empty")

    // An empty map shows the "empty" card and any non-empty map shows "main"; for example,
    // removing the last user switches to the add-account prompt.
    fun updateCard(users: Map<String, CredentialedUser>) {
      if (users.isEmpty()) {
        mainLayout.show(mainComponent, "empty")
      }
      else {
        mainLayout.show(mainComponent, "main")
      }
    }

    // Sets the right card at once, before the launched collector runs for the first time.
    updateCard(service.allUsersFlow.value)
    scope.launch {
      service.allUsersFlow.collect {users ->
        updateCard(users)
      }
    }
    return mainComponent
  }

  override fun dispose() {}

  @VisibleForTesting
  fun createUserListPanel(): JComponent {
    val listModel = DefaultListModel<CredentialedUser>()
    // This starting model is replaced by refreshUserListModel whenever the entries change.
    val userList: JBList<CredentialedUser> =  DynamicRendererList.createDynamicRendererList(listModel).apply {
      selectionMode = ListSelectionModel.SINGLE_SELECTION
      addListSelectionListener {
        // Ignores the intermediate events fired while a selection is still being adjusted, so only
        // the settled selection is published.
        if (!it.valueIsAdjusting) selectedUserFlow.value = selectedValue
      }
      // Answers SELECTED_USER_KEY lookups in this list's data context with the current selection;
      // any other id gets null.
      DataManager.registerDataProvider(this) { dataId ->
        if (SELECTED_USER_KEY.`is`(dataId)) selectedValue else null
      }
    }
    userList.cellRenderer = UsersListCellRenderer(null)
    userList.background = GoogleLoginUI.Colors.SettingsPanel.listBackground

    // Fills the list synchronously so it has entries before the first flow emission.
    refreshUserListModel(userList)

    val listPanel = ToolbarDecorator.createDecorator(userList).run {
      disableUpAction()
      disableDownAction()
      disableRemoveAction()
      setAddActionName("Add new account")
      setAddAction {
        if (StudioFlags.ENABLE_COMBINED_LOGIN_UI.get()) {
          GoogleSignInWizard().show()
        } else {
          service.logInAsync(scopes = emptySet(), preselectedUser = PreferredUser.None, onCompleted = null, parent = userList)
        }
      }
      addExtraActions(SwitchUserAction, LogoutAction)
      createPanel()
    }.apply {
      // Width follows the list's preferred width plus 4; height 0 leaves the height to the parent
      // layout.
      preferredSize = Dimension(userList.preferredSize.width + 4, 0)
    }

    scope.launch {
      // Refresh the list whenever the known users or the active user change.
      service.allUsersFlow.combine(service.activeUserFlow) { users, activeUser -> users to activeUser }.collect {
        refreshUserListModel(userList)
        // Entries may change width, so the panel's preferred width is recomputed after each
        // refresh.
        listPanel.preferredSize = Dimension(userList.preferredSize.width + 4, 0)
      }
    }

    return listPanel
  }

  /**
   * Builds a new model in display order and swaps it in only when the entries differ, choosing
   * which user to select.
   */
  private fun refreshUserListModel(list: JBList<CredentialedUser>) {
    val listModel = DefaultListModel<CredentialedUser>()
    // Splits the users into the active user and the rest; with users A, B, C and B active, the
    // model becomes B, A, C.
    val listValues = service.allUsersFlow.value.values.partition {
      it == service.activeUserFlow.value
    }
    listModel.addAll(listValues.first)
    listModel.addAll(listValues.second)
    synchronized(list) {
      val existingListModel = list.model as DefaultListModel<CredentialedUser>
      val existingValues = Collections.list(existingListModel.elements())
      // An empty new model, or one equal to the current entries, leaves the list and its selection
      // untouched.
      if (!listModel.isEmpty &&
          existingValues != Collections.list(listModel.elements())) {
        // The entries have changed. Update the list model.
        val preselectedUser = if (listValues.first.firstOrNull()?.email != existingValues.firstOrNull()?.email) {
          // The model is non-empty here, so nextElement() has an element to return.
          listModel.elements().nextElement()
        } else {
          // Matches by email rather than by object, since the new model holds the user objects
          // from the latest flow value; gives null if the selected user is gone.
          Collections.list(listModel.elements()).firstOrNull { it.email == list.selectedValue?.email }
        }
        list.model = listModel
        list.setSelectedValue(preselectedUser, true)
      }
    }
  }


  @VisibleForTesting
  fun createFeatureListPanel(): JComponent {
    // Internal features are left out of the list.
    val features = LoginFeature.EP_NAME.extensionList.filterNot { it.isInternal }
    return JPanel(VerticalFlowLayout()).apply {
      border = JBUI.Borders.customLine(JBColor.border(), 1, 0, 1, 1)
      add(JBLabel("Available integrations").apply {
        font = RelativeFont.LARGE.derive(font.deriveFont(Font.BOLD))
        border = JBUI.Borders.empty(6, 9)
      })
      var first = true
      for (feature in features) {
        // Adds a separator between features but not before the first one.
        if (!first) add(TitledSeparator()) else first = false
        add(makeFeaturePanel(feature))
      }
    }
  }

  private fun makeFeaturePanel(feature: LoginFeature) : JComponent {
    val description = JBLabel().apply {
      border = JBUI.Borders.empty(5, 1)
    }

    val title = SimpleColoredComponent().apply {
      isOpaque = false
      ipad = JBUI.emptyInsets()
      myBorder = JBUI.Borders.empty(0, 1)
      append(feature.name, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
    }

    val allowButton = JButton().apply {
      // The selected user is read when the button is clicked rather than when it is created.
      addActionListener {
        // Reads the selection at click time: a selected user's email becomes PreferredUser.User,
        // and no selection becomes PreferredUser.None.
        val preselectedUser = selectedUserFlow.value?.email?.let { PreferredUser.User(it) } ?: PreferredUser.None
        feature.logInAsync(preselectedUser = preselectedUser, parent = this, onCompleted = feature.onLoginCompleted)
      }
      // Sets the initial label and enabled state before the collector below runs.
      updateAllowButton(feature, this)
    }

    scope.launch {
      // A StateFlow sends its current value first and then each change, so the button follows the
      // selection.
      selectedUserFlow.collect {
        updateAllowButton(feature, allowButton)
      }
    }

    val singleFeaturePanel = JPanel(BorderLayout()).apply {
      border = JBUI.Borders.empty(0, 8)

      add(JPanel(BorderLayout()).apply {
        add(title, BorderLayout.NORTH)
        add(description, BorderLayout.CENTER)
      }, BorderLayout.CENTER)
      add(JPanel(BorderLayout()).apply {
        add(allowButton, BorderLayout.NORTH)
        add(Box.createVerticalGlue(), BorderLayout.CENTER)
      }, BorderLayout.EAST)

      // The link shows infoUrlDisplayText when present and the raw URL otherwise.
      feature.infoUrl?.let { url ->
        add(BrowserLink(feature.infoUrlDisplayText ?: url, url), BorderLayout.SOUTH)
      }

      feature.settingsAction?.let {
        add(AnActionLink(it, ActionPlaces.UNKNOWN), BorderLayout.SOUTH)
      }

      name = "${feature.name} panel"
    }

    // The description text is set only here, on resize; wrapping it in HTML lets the label wrap to
    // the new width.
    description.addComponentListener(object : ComponentAdapter() {
      override fun componentResized(e: ComponentEvent) {
        // Re-wrap the description text when the panel is resized.
        description.text = "<html>${feature.description}</html>"
        singleFeaturePanel.revalidate()
      }
    })
    return singleFeaturePanel
  }

  /**
   * Three states: with no selected user the button shows "Allow" and is disabled; with a selected
   * user not logged in for the feature it shows "Allow" and is enabled; with a logged-in user it
   * shows "Allowed" and is disabled.
   */
  private fun updateAllowButton(feature: LoginFeature, button : JButton) {
    if (!(selectedUserFlow.value?.isLoggedIn(feature) ?: false)) {
      button.isEnabled = selectedUserFlow.value != null
      button.text = "Allow"
    } else {
      button.text = "Allowed"
      button.isEnabled = false
    }
  }
}
