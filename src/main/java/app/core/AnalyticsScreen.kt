/*
 * Lists the screens the app can report for analytics as enum constants. Each constant carries the
 * string it hands out through TrackedScreen's token, and every label here is the same text as its
 * constant's name.
 */
package app.core

import app.auth.TrackedScreen

/**
 * The label is held apart from the constant's name, so renaming a constant in code leaves the
 * reported string as it is. Only editing the string itself changes what is reported.
 */
enum class AnalyticsScreen(private val label: String): TrackedScreen {
	Launch("Launch"),
	Home("Home"),
	AreaDownload("AreaDownload"),
	AreaDownloadPopup("AreaDownloadPopup"),
	Area("Area"),
	AreaMap("AreaMap"),
	AreaNav("AreaNav"),
	Search("Search"),
	NearMe("NearMe"),
	RateApp("RateApp"),
	About("About"),
	Credits("Credits"),
	Settings("Settings"),
	RouteFinder("RouteFinder"),
	RouteFinderFilterSort("RouteFinderFilterSort"),
	Route("Route"),
	Login("Login"),
	EmailLogin("EmailLogin"),
	PasswordLogin("PasswordLogin"),
	ConfirmLogin("ConfirmLogin"),
	PrivacyPolicy("PrivacyPolicy"),
	PhotoDownloadPopup("PhotoDownloadPopup"),
	NearbyRoutes("NearbyRoutes"),
	RouteTicks("RouteTicks"),
	EmbeddedAreaMap("EmbeddedAreaMap"),
	Container("Container"),
	LeadingNews("LeadingNews"),
	Forum("Forum"),
	AddTick("AddTick"),
	RateRoute("RateRoute"),
	PhotoGallery("PhotoGallery"),
	PersonalTicks("PersonalTicks"),
	PersonalTodos("PersonalTodos"),
	SortPersonalItems("SortPersonalItems"),
	StaticMap("StaticMap"),
	SubmitLocation("SubmitLocation"),
	FilterPersonalItem("FilterPersonalItem"),
	TrailMap("TrailMap"),
	Interstitial("Interstitial"),
	PhotoStorage("PhotoStorage"),
	PhotoStorageBugAlert("PhotoStorageBugAlert"),
	WhatsNew("WhatsNew");

	/**
	 * Returns the stored label unchanged on each read.
	 */
	override val token: String get() = label
}
