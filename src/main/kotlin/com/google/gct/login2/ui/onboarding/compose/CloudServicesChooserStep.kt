/*
 * Builds the Compose screens for the cloud-services step of the sign-in onboarding wizard. The
 * chooser step shows a checkbox for each allowed login feature. Toggling a checkbox adds the
 * feature to, or removes it from, `requiredIntegrations` on the wizard's `SignInState`. The left
 * navigation panel fetches that same `SignInState` through `getOrCreateState` and reads the same
 * collection. From it, the panel builds the scope summary and tooltip, so both composables work
 * from one shared set of selections.
 */
package com.google.gct.login2.ui.onboarding.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.android.tools.adtui.compose.LingeringTooltip
import com.google.gct.login2.LoginFeature
import com.google.gct.login2.OAuthScope
import com.google.gct.login2.toText
import com.google.gct.login2.ui.onboarding.GoogleSignInWizard
import com.google.gct.login2.ui.onboarding.getAllowedFeaturesList
import com.google.gct.wizard.WizardState
import com.google.wireless.android.sdk.stats.GoogleLoginPluginEvent

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun CombinedSignedInPageTitle() {
  // Only "Sign in " is bold; the rest of the title uses the default weight.
  PageHeaderText(
    text = buildAnnotatedString {
      withStyle(
        style = SpanStyle(
          fontWeight = FontWeight.Bold,
        )
      ) {
        append("Sign in ")
      }
      append(" Choose cloud service")
    })
}

@Composable
fun WizardState.CloudServicesChooserStep() {
  // `getOrCreateState` hands back the wizard's existing `SignInState` if there is one, which is
  // how this step and the left panel share selections.
  val signInState = getOrCreateState { GoogleSignInWizard.SignInState() }
  // Runs on every recomposition, so the login type stays `COMBINED_LOGIN` whenever this step is
  // shown.
  signInState.loginType = GoogleLoginPluginEvent.LoginType.COMBINED_LOGIN
  val requiredFeatures = signInState.requiredIntegrations
  
  InnerWizardContentPage(
    headerContent = {
  }, pageContent = {
    Column(
      modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(text = "Please choose the services and features you'd like to enable when you sign into Android Studio with your Google account.")
      
      Spacer(modifier = Modifier.height(8.dp))

      Column(
        modifier = Modifier.padding(start = 16.dp, end = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // Keys with no matching extension are dropped by `mapNotNull`. Features without an
        // `onboardingWizardEntry` get neither a checkbox nor a spacer.
        getAllowedFeaturesList().mapNotNull { code ->
          LoginFeature.getExtensionByKey(code)
        }.forEach { feature ->
          feature.onboardingWizardEntry?.let { entry ->
            CheckboxWithComment(checkboxText = entry.annotatedTitle,
                                iconKey = entry.composeIconKey,
                                comment = entry.description,
                                initialValue = requiredFeatures.contains(feature),
                                onCheckStateChanged = {
                                  if (it) {
                                    // Writing to the shared collection here is what changes the
                                    // scopes listed by `CloudServicesNavigationLeftPanel`.
                                    requiredFeatures.add(feature)
                                  } else requiredFeatures.remove(feature)
                                })
            Spacer(modifier = Modifier.height(16.dp))
          }
        }
      }

    }
  })
}

@Composable
fun scopeText(scopes: Set<OAuthScope>): String =
  "${scopes.toText()} will be requested."

@Composable
fun WizardState.CloudServicesNavigationLeftPanel() {
  val signInState = getOrCreateState { GoogleSignInWizard.SignInState() }
  // Flattens every selected feature's scopes, keeps only those for which `is1P()` is false, and
  // removes duplicates. For example, two features that both request scope A produce A once.
  val requiredScopes = signInState.requiredIntegrations.flatMap { it.oAuthScopes }.filter { !(it.is1P()) }.toSet()

  Row(
    modifier = Modifier.padding(start = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      modifier = Modifier.padding(end = 8.dp),
      text = scopeText(requiredScopes),
      color = JewelTheme.globalColors.text.info,
    )
    // The first lambda is the tooltip body, shown after a 100 ms delay; the trailing lambda is the
    // info icon that triggers it.
    LingeringTooltip(
      {
        Column(
          modifier = Modifier
            .widthIn(max = 300.dp)
            .padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          Text("Requested scopes")
          Spacer(modifier = Modifier.height(8.dp))
          TooltipText("Android Studio will request the following authorization scopes from your Google account.")
          Spacer(modifier = Modifier.height(4.dp))
          // One bullet row per scope, in the set's iteration order. An empty set leaves only the
          // heading and intro text.
          requiredScopes.forEach { scope ->
            Row(verticalAlignment = Alignment.Top) {
              Spacer(modifier = Modifier.width(4.dp))
              TooltipText("\u2022")
              Spacer(modifier = Modifier.width(4.dp))
              TooltipText(scope.description)
            }
          }
        }
      },
      delayMillis = 100,
    ) {
      Icon(key = AllIconsKeys.General.Information, contentDescription = null)
    }
  }
}

/**
 * Tooltip body text, using the theme's info color and default font weight.
 */
@Composable
private fun TooltipText(text: String) {
  Text(
    text = text,
    color = JewelTheme.globalColors.text.info,
    fontWeight = JewelTheme.defaultTextStyle.fontWeight,
  )
}
