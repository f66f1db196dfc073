package com.jetbrains.rdserver.links

// Keeps the SSH links of the host: the browser one and the Gateway one
class LinkRegistry {
  @Volatile
  var links: List<String> = emptyList()
    private set

  fun registerLinks(httpLink: String, gatewayLink: String) {
    // Both links are replaced in one volatile write, so a reader never sees one old and one new
    // link.
    links = listOf(httpLink, gatewayLink)
  }

  companion object {
    private val instance = LinkRegistry()

    fun getInstance() = instance
  }
}
