// Template of the calibration progress chart of one brick: PrepareCalibrateView writes it as
// js/custom_calibration_<id>.js with BRICKID replaced by the brick's technical id. The data file
// holds the brick's readings and the reference of each round.
tmorChart('calibration_BRICKID', 'data_calibration_BRICKID.json', 'line');
