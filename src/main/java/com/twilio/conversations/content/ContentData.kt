package com.twilio.conversations.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Structured content together with its raw data. */
sealed interface ContentData {
  /**
   * Every content variant exposes its raw data. The serializable variants default it to an empty
   * string, so a value decoded without that field still builds. ContentDataRaw has no default and
   * no serializer annotation, so its raw data must always be passed in. Reply and ListItem are
   * pieces of other content rather than content themselves, and carry none.
   */
  val rawData: String

  /** Content kept only as its raw data. */
  data class ContentDataRaw(override val rawData: String) : ContentData

  /** Text content. */
  @Serializable
  data class Text(
    val body: String,
    override val rawData: String = ""
  ) : ContentData

  /** Media content with an optional body. */
  @Serializable
  data class Media(
    val body: String? = null,
    val media: List<String>,
    override val rawData: String = ""
  ) : ContentData

  /** Geographical location. */
  @Serializable
  data class Location(
    val longitude: Double,
    val latitude: Double,
    val label: String? = null,
    override val rawData: String = ""
  ) : ContentData

  /** An option of a [QuickReply]. */
  @Serializable
  data class Reply(
    val title: String,
    val id: String? = null
  )

  /** An item of a [ListPicker]. */
  @Serializable
  data class ListItem(
    val id: String,
    val item: String,
    val description: String? = null
  )

  /** A list of [items] to choose from, shown behind a [button]. */
  @Serializable
  data class ListPicker(
    val body: String,
    val button: String,
    val items: List<ListItem>,
    override val rawData: String = ""
  ) : ContentData

  /** A data card with a title, an optional subtitle, media and actions. */
  @Serializable
  data class DataCard(
    val title: String,
    val subtitle: String? = null,
    val media: List<String> = listOf(),
    val actions: List<Action> = listOf(),
    override val rawData: String = ""
  ) : ContentData

  /** Represents a content action. */
  @Serializable(with = ContentActionSerializer::class)
  sealed interface Action {
    /**
     * Each action keeps its own raw data. Other holds nothing else, so for it this is the whole
     * action. Action.Reply differs from ContentData.Reply by also carrying an index and raw data.
     */
    val rawData: String

    /** Action that links to a [url]. */
    @Serializable
    data class Url(
      val title: String,
      val url: String,
      override val rawData: String = ""
    ) : Action

    /** Action that carries a [phone] number. */
    @Serializable
    data class Phone(
      val title: String,
      val phone: String,
      override val rawData: String = ""
    ) : Action

    /** Reply action with a title, an optional id and an index. */
    @Serializable
    data class Reply(
      val title: String,
      val id: String? = null,
      val index: Long,
      override val rawData: String = ""
    ) : Action

    /** Defines any other action type that is not known by [Action]. */
    data class Other(override val rawData: String = "") : Action
  }

  /** A call to action which displays list of [actions]. */
  @Serializable
  data class CallToAction(
    val body: String,
    val actions: List<Action>,
    override val rawData: String = ""
  ) : ContentData

  /** A quick reply which displays list of [replies]. */
  @Serializable
  data class QuickReply(
    val body: String,
    @SerialName("actions") val replies: List<Reply>,
    override val rawData: String = ""
  ) : ContentData
}
