/*
 * Gives Gson the full ArrayList<Webhook> type, which a plain class literal would erase.
 */
package z9.drivers.dormakaba.evo.api

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import z9.drivers.dormakaba.evo.api.om.Webhook

class DormakabaEvoApiListWebhooksClosure internal constructor() : TypeToken<ArrayList<Webhook>>()
