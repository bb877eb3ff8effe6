/*
 * Gates an action behind an addition question while the parental gate preference is on.
 * createParentalGateOrDoAction stores the action in one shared slot and shows a dialog that
 * carries two random operands. The dialog's OK button either posts an AnswerResult for an observer
 * to judge, or runs the stored action on a correct sum; either way it then clears the slot.
 * executeActionAfterParentalGateIsClosed lets a caller defer work until an open gate dialog is
 * destroyed.
 */
package tv.vhx.interactors.parentalgate

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import kotlin.random.Random
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.navigation.NavigationController

/** Asks a question that a grown-up answers before an action, while the parental gate preference is on. */
object ParentalGateInteractor {
    private const val TAG = "tv.vhx.interactors.parentalgate.ParentalGate"
    /**
     * One slot for the whole process, so a gate opened before the previous one is answered
     * replaces the earlier action.
     */
    private var pendingAction: (() -> Unit)? = null

    class AnswerResult(val eventName: String, val data: Any?, private val answer: Int?, private val expected: Int) {
        /**
         * A blank or non-numeric entry gives a null answer, and a null answer never equals the
         * expected sum.
         */
        fun isCorrect() = answer == expected
    }

    val answerResultLiveData = MutableLiveData<AnswerResult>()

    /**
     * With the gate off the action runs at once. Otherwise the gate is shown; with postAnswer its answer is posted on
     * answerResultLiveData, else a right answer runs the action.
     */
    fun createParentalGateOrDoAction(
        navigationController: NavigationController?,
        eventName: String,
        postAnswer: Boolean,
        action: () -> Unit,
    ) {
        if (!VHXApplication.preferences.parentalGateEnabled) return action()
        pendingAction = action
        navigationController?.navigateTo(ParentalGateDialog().apply {
            // Each operand is drawn from 10 to 19, since nextInt's upper bound is exclusive, so
            // the expected sum lies between 20 and 38. For example, 13 and 17 expect 30.
            arguments = bundleOf("eventName" to eventName, "postAnswer" to postAnswer,
                "a" to Random.nextInt(10, 20), "b" to Random.nextInt(10, 20))
        }, TAG)
    }

    fun executeActionAfterParentalGateIsClosed(fragmentManager: FragmentManager, action: () -> Unit) {
        // With no gate dialog under TAG, nothing is pending and the action runs at once.
        val gate = fragmentManager.findFragmentByTag(TAG) ?: return action()
        // Passing false limits the callbacks to fragments of this manager, excluding its child
        // managers.
        fragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                // Destruction of any other fragment is ignored. The callback unregisters itself
                // first, so the action runs only once.
                if (f !== gate) return
                fm.unregisterFragmentLifecycleCallbacks(this)
                action()
            }
        }, false)
    }

    class ParentalGateDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            val input = EditText(requireContext()).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            return AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.parental_gate_question, args.getInt("a"), args.getInt("b")))
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val result = AnswerResult(args.getString("eventName")!!, null,
                        input.text.toString().toIntOrNull(), args.getInt("a") + args.getInt("b"))
                    // With postAnswer the result is posted even when it is wrong, and the stored
                    // action is not run here.
                    if (args.getBoolean("postAnswer")) {
                        answerResultLiveData.value = result
                    } else if (result.isCorrect()) {
                        pendingAction?.invoke()
                    }
                    // Cleared on every OK press, right or wrong, so a wrong answer drops the
                    // pending action.
                    pendingAction = null
                }
                .create()
        }
    }
}
