// The page's details, which InfoActivity's page client fills in once the page has loaded.
function set(id, text) { document.getElementById(id).textContent = text; }
function setAppName(name) { set("app_name", name); }
function setPeriodYear(year) { set("period_year", year); }
function setVersion(version) { set("version", version); }
function setIMEI(imei) { set("imei", imei); }
