/*
 * Builds the ordered list of steps for the measurement flow: breathlessness, diarrhoea, then the
 * remaining data. A pulse oximeter test step is put first when BluetoothUtils reports a paired
 * device.
 */
package com.dorlezo.transplantbuddy.my_data.data_flow

import com.dorlezo.transplantbuddy.bluetooth.BluetoothUtils
import com.dorlezo.transplantbuddy.my_data.data_flow.steps.AddDataFlowBreathlessnessStep
import com.dorlezo.transplantbuddy.my_data.data_flow.steps.AddDataFlowDiarrhoeaStep
import com.dorlezo.transplantbuddy.my_data.data_flow.steps.AddDataFlowPulseOxTestStep
import com.dorlezo.transplantbuddy.my_data.data_flow.steps.AddDataFlowStep
import com.dorlezo.transplantbuddy.my_data.data_flow.steps.AddRestDataStep

class AddDataFlowFactory {

    companion object {
        fun createAddDataFlow(): List<AddDataFlowStep> {
            val stepList = listOf(
                AddDataFlowBreathlessnessStep(),
                AddDataFlowDiarrhoeaStep(),
                AddRestDataStep()
            ).toMutableList()
            val bluetoothUtils = BluetoothUtils()
            // With a paired pulse oximeter the flow starts with its test
            if (bluetoothUtils.hasPairedPulsometer())
                stepList.add(0, AddDataFlowPulseOxTestStep())
            // Returns a read-only List, so callers cannot add or remove steps.
            return stepList.toList()
        }
    }
}
