-- Puts the backend's pictogram address (@imageBase = config_api_url +
-- config_api_endpoint_poi_pictogram) in front of the start screen advert's image name.
-- Run after traffi.sql by build-db.sh and by the backend stand-in.
UPDATE ads SET imageUrl = @imageBase || imageUrl WHERE adType = 1;
