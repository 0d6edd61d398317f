/*
 * Lets the user set up a schedule for taking a medicine that was looked up earlier, then saves it
 * to Realm and registers repeating alarms for it. The medicine details come from a DTO passed in
 * through setRemedio, and the pickers, toggles and dialogs fill a RemedioUtilizado little by
 * little. On pressing the schedule button, validarCamposObrigatorios gathers every error at once.
 * If the form passes, processarDadosSalvarOuAtualizar copies the remaining widget values into the
 * entity, saves it and schedules alarms through the static agendarNotificacoes. The chosen times
 * for the fixed-times mode live in listaHoraRemedio. They and the entity survive recreation
 * through onSaveInstanceState and the restore at the top of onCreateView.
 */
package br.com.melbetor.dr.remedio.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.domain.HorasRemedio;
import br.com.melbetor.dr.remedio.activity.domain.RemedioUtilizado;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;
import br.com.melbetor.dr.remedio.activity.util.AlarmUtil;
import br.com.melbetor.dr.remedio.activity.util.RealmUtil;
import br.com.melbetor.dr.remedio.activity.util.Util;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragmento ultilizada no cadastro do remédio que será utilizado
 */
public class CadastroRemedioUtilizadoFragment extends BaseFragment {

    /**
     * Fragment tag. The clear button reuses it when it swaps in a fresh copy of this fragment.
     */
    public static final String TAG = "CadastroRemedioUtilizado";
    /**
     * Medicine shown at the top of the form. Its product name, lab and other fields, and its EAN
     * barcode, are copied into the saved entity. The barcode is also the lookup key for an
     * existing schedule.
     */
    private RemedioDTO.RemedioRetornoDTO remedio;
    /**
     * Entity built up while the user edits. The date and hour listeners write into it as soon as a
     * value is picked. Read it through getRemedioUtilizado, which creates it on first use.
     */
    private RemedioUtilizado remedioUtilizado;
    /**
     * Realm instance from RealmUtil, used for the duplicate check, the lookup before an update,
     * and the save transaction.
     */
    private Realm realm;
    private ImageView fotoRemedioImageView;
    private SweetAlertDialog dialogAddFoto;
    private CardView cardFoto;
    /**
     * Times picked in the fixed-times mode, kept in the order they were chosen rather than by
     * slot. atualizarCamposHora sets it to null, so read it through getListaHoraRemedio.
     */
    private List<Date> listaHoraRemedio;
    private TextView nomeProdutoTextView;
    private TextView principioAtivoTextView;
    private TextView descricaoTextView;
    private TextView classeTextView;
    private TextView laboratorioTextView;
    private NumberPicker numeroVezesDiaNumberPicker;
    private NumberPicker numeroHorasNumberPicker;
    private View layoutCheck;
    private ImageView dataInicioImageView;
    private ImageView dataFimImageView;
    private ImageView horaInicioImageView;
    private TextView labelDataInicioTextView;
    private TextView labelDataFimTextView;
    private TextView labelHoraInicioTextView;
    private TextView textoPeriodoTextView;
    private TextView textoVezesDiaTextView;
    private CalendarDatePickerDialogFragment dataInicioDialog;
    private CalendarDatePickerDialogFragment dataFimDialog;
    private RadialTimePickerDialogFragment horaInicioDialog;
    private RadialTimePickerDialogFragment horaRemedioDialog;
    private SwitchCompat usoContinuoASwitch;
    private LinearLayout layoutEmHoras;
    private View layoutHorasInicio;
    private LinearLayout layoutEmFracao;
    private ToggleSwitch periodoToggleSwitch;
    private ToggleSwitch dosagemToggleSwitch;
    private EditText quantidadeEditText;
    private CheckBox medidaMlCheckBox;
    private CheckBox medidaGotasCheckBox;
    private Button agendarDoseButton;
    private LinearLayout layoutVezesHoraDia;
    private Button limparButton;
    /**
     * Id of the label of the slot whose time dialog is open. The slot's icon id times ten, so slot
     * 3 gives 30.
     */
    private int idTextoHoraSelecionado;
    /**
     * Id of the icon of the slot whose time dialog is open. It equals the slot number, and the
     * icon is hidden once a time is set.
     */
    private int idImgHoraSelecionado;
    /**
     * PNG of the chosen photo encoded in Base64, set by onActivityResult and copied into the
     * entity on save. It stays null when no photo is chosen.
     */
    private String fotoRemedioBase64;
    private View layoutDataInicioFim;
    private Switch tocarAlarmeCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment instance is kept across configuration changes, so the fields above survive
        // a rotation along with the bundle restore below.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.cadastro_remedio_utilizar, container, false);

        // Restores the state written by onSaveInstanceState. The times come back as strings in
        // "dd/MM/yyyy HH:mm:ss" and must be parsed with that exact pattern.
        if(savedInstanceState != null) {
            remedio = (RemedioDTO.RemedioRetornoDTO) savedInstanceState.getSerializable("remedio");
            remedioUtilizado = (RemedioUtilizado) savedInstanceState.getSerializable("remedioUtilizado");
            // The list is rebuilt only when the key is present. Otherwise listaHoraRemedio keeps
            // its value, which may be a retained one.
            List<String> listaHoraStr = savedInstanceState.getStringArrayList("listaHoraRemedio");
            if(listaHoraStr != null) {
                listaHoraRemedio = new ArrayList<>();
                for (String hora:listaHoraStr) {
                    listaHoraRemedio.add(Util.converterParaDate(hora, "dd/MM/yyyy HH:mm:ss"));
                }
            }
        }

        numeroHorasNumberPicker = view.findViewById(R.id.numero_horas);
        horaInicioImageView = view.findViewById(R.id.img_hora_inicio);
        dataInicioImageView = view.findViewById(R.id.img_data_inicio);
        dataFimImageView = view.findViewById(R.id.img_data_fim);
        textoPeriodoTextView = view.findViewById(R.id.texto_periodo);
        labelHoraInicioTextView = view.findViewById(R.id.label_hora_inicio);
        labelDataInicioTextView = view.findViewById(R.id.label_data_inicio);

        labelDataFimTextView = view.findViewById(R.id.label_data_fim);
        usoContinuoASwitch = view.findViewById(R.id.uso_continuo_switch);
        layoutDataInicioFim = view.findViewById(R.id.layout_data_inicio_fim);

        nomeProdutoTextView = view.findViewById(R.id.nome_produto);
        principioAtivoTextView = view.findViewById(R.id.principio_ativo);
        descricaoTextView = view.findViewById(R.id.descricao);
        classeTextView = view.findViewById(R.id.classe);
        laboratorioTextView = view.findViewById(R.id.laboratorio);
        agendarDoseButton = view.findViewById(R.id.bt_agendar_dose);

        layoutHorasInicio = view.findViewById(R.id.layout_hora_inicio);
        layoutEmHoras = view.findViewById(R.id.layout_em_horas);
        layoutEmFracao = view.findViewById(R.id.layout_em_fracao);
        layoutVezesHoraDia = view.findViewById(R.id.layout_vezes_hora_dia);
        periodoToggleSwitch = view.findViewById(R.id.periodo_toggle);

        numeroVezesDiaNumberPicker = view.findViewById(R.id.numero_vezes_ao_dia);
        textoVezesDiaTextView = view.findViewById(R.id.texto_vezes_ao_dia);

        dosagemToggleSwitch = view.findViewById(R.id.tipo_dosagem_toggle);
        quantidadeEditText = view.findViewById(R.id.quantidade);
        medidaGotasCheckBox = view.findViewById(R.id.check_gotas);
        medidaMlCheckBox = view.findViewById(R.id.check_ml);
        layoutCheck = view.findViewById(R.id.layout_check);
        limparButton = view.findViewById(R.id.bt_limpar);
        fotoRemedioImageView = view.findViewById(R.id.img_remedio);
        cardFoto = view.findViewById(R.id.card_view_foto);
        tocarAlarmeCheck = view.findViewById(R.id.tocar_alarme_check);

        // The Realm is opened before any listener that might query or write it can fire.
        realm = RealmUtil.getRealmInstance();

        // Interval in hours, from 1 to 24 with no wrap. Scrolling past 24 does not jump back to 1.
        numeroHorasNumberPicker.setMaxValue(24);
        numeroHorasNumberPicker.setMinValue(1);
        numeroHorasNumberPicker.setWrapSelectorWheel(false);

        numeroVezesDiaNumberPicker.setMaxValue(24);
        numeroVezesDiaNumberPicker.setMinValue(1);
        numeroVezesDiaNumberPicker.setWrapSelectorWheel(false);

        // Continuous use starts on, so the start and end date block begins hidden, as onResume
        // also enforces.
        usoContinuoASwitch.setChecked(true);

        // Position 0 selects the fixed-interval mode with a start hour. Any other position selects
        // a number of times per day, each with its own time.
        periodoToggleSwitch.setOnToggleSwitchChangeListener(new ToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position) {
                if (position == 0) {
                    layoutEmHoras.setVisibility(View.VISIBLE);
                    layoutEmFracao.setVisibility(View.GONE);
                    layoutHorasInicio.setVisibility(View.VISIBLE);
                } else {
                    layoutEmHoras.setVisibility(View.GONE);
                    layoutEmFracao.setVisibility(View.VISIBLE);
                    layoutHorasInicio.setVisibility(View.GONE);
                    // Switching to times per day rebuilds one row per dose and throws away any
                    // times already chosen.
                    atualizarCamposHora(numeroVezesDiaNumberPicker.getValue());
                }
            }
        });

        // Only position 2 shows the mL and drops boxes. Positions 0 and 1 hide them, and
        // initRemedioUtilizado then stores both flags as false.
        dosagemToggleSwitch.setOnToggleSwitchChangeListener(new ToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position) {
                if(position == 0 || position == 1) {
                    layoutCheck.setVisibility(View.GONE);
                } else {
                    layoutCheck.setVisibility(View.VISIBLE);
                }
            }
        });

        numeroHorasNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, final int valueHora) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Writes the interval straight into the entity so it is current even
                        // before save. initRemedioUtilizado sets it again from the picker anyway.
                        getRemedioUtilizado().setHorasPeriodo(valueHora);
                        // Singular and plural label. For example, 1 gives "1 em 1 hora" and 6
                        // gives "6 em 6 horas".
                        String texto = valueHora + " em " + valueHora + " hora";
                        if(valueHora > 1){
                            texto = valueHora + " em " + valueHora + " horas";
                        }
                        textoPeriodoTextView.setText(texto);
                    }
                });
            }
        });

        numeroVezesDiaNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, final int valueDia) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stores the dose count and updates its label: 1 gives "1 Vez ao dia", 3
                        // gives "3 Vezes ao dia".
                        getRemedioUtilizado().setQtdVezesDias(valueDia);
                        String texto = valueDia + " Vez ao dia";
                        if(valueDia > 1){
                            texto = valueDia + " Vezes ao dia";
                        }
                        textoVezesDiaTextView.setText(texto);
                        // Every change of the count rebuilds the rows, so all times picked so far
                        // are cleared and must be chosen again.
                        atualizarCamposHora(valueDia);
                    }
                });

            }
        });

        // The date and time dialogs open on today's date and the current hour and minute, captured
        // once when the view is created.
        final Calendar agora = Calendar.getInstance();

        // The dialogs are built once and reused. Each listener writes into the shared entity and
        // updates its own label.
        dataInicioDialog = new CalendarDatePickerDialogFragment()
                .setOnDateSetListener(getDataInicioListener())
                .setFirstDayOfWeek(Calendar.SUNDAY)
                .setPreselectedDate(agora.get(Calendar.YEAR), agora.get(Calendar.MONTH), agora.get(Calendar.DAY_OF_MONTH))
                .setDoneText("OK")
                .setCancelText("Cancelar");

        dataFimDialog = new CalendarDatePickerDialogFragment()
                .setOnDateSetListener(getDataFimListener())
                .setFirstDayOfWeek(Calendar.SUNDAY)
                .setPreselectedDate(agora.get(Calendar.YEAR), agora.get(Calendar.MONTH), agora.get(Calendar.DAY_OF_MONTH))
                .setDoneText("OK")
                .setCancelText("Cancelar");

        // The start hour dialog is used only in interval mode. The dose-time dialog below serves
        // every slot row and finds its target through the selected-slot ids.
        horaInicioDialog = new RadialTimePickerDialogFragment()
                .setOnTimeSetListener(getHoraInicioListener())
                .setStartTime(agora.get(Calendar.HOUR_OF_DAY), agora.get(Calendar.MINUTE))
                .setDoneText("OK")
                .setForced24hFormat()
                .setCancelText("Cancelar");

        horaRemedioDialog  = new RadialTimePickerDialogFragment()
                .setOnTimeSetListener(getHoraRemedioListener())
                .setStartTime(agora.get(Calendar.HOUR_OF_DAY), agora.get(Calendar.MINUTE))
                .setDoneText("OK")
                .setForced24hFormat()
                .setCancelText("Cancelar");

        dataInicioImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown with a fixed tag through the fragment manager.
                dataInicioDialog.show(getFragmentManager(), "DATA_INICIO_DIALOG");
            }
        });

        dataFimImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataFimDialog.show(getFragmentManager(), "DATA_FIM_DIALOG");
            }
        });

        horaInicioImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                horaInicioDialog.show(getFragmentManager(), "HORA_INICIO");
            }
        });

        // With continuous use on, the start and end dates are hidden and later cleared on save.
        // Off, they become required by validation.
        usoContinuoASwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    layoutDataInicioFim.setVisibility(View.GONE);
                } else {
                    layoutDataInicioFim.setVisibility(View.VISIBLE);
                }
            }
        });

        agendarDoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StringBuilder msg = new StringBuilder();

                // The StringBuilder collects every failed rule, one per line, so the alert lists
                // all problems together.
                Boolean isOK = validarCamposObrigatorios(msg);

                if(isOK) {

                    // An existing record for the same barcode with a non-null period counts as a
                    // medicine already being taken.
                    RealmResults<RemedioUtilizado> lista = realm.where(RemedioUtilizado.class)
                            .equalTo("codigoBarra", remedio.getCodBarraEan())
                            .isNotNull("periodo")
                            .findAll();

                    // When a record exists, the user must confirm before it is overwritten. Cancel
                    // leaves everything as it was.
                    if(lista != null && !lista.isEmpty()) {
                        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Alerta")
                                .setContentText("Este medicamento já esta sendo tomado por você")
                                .setConfirmText("Atualizar")
                                .setCancelText("Cancelar")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        // The update path cancels the old alarms before saving and
                                        // scheduling again.
                                        processarDadosSalvarOuAtualizar(true);
                                    }
                                }).show();
                    } else {
                        // No existing schedule, so save and schedule directly.
                        processarDadosSalvarOuAtualizar(false);
                    }

                } else  {
                    // Shows the collected validation messages as one alert.
                    new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Alerta")
                            .setContentText(msg.toString())
                            .setConfirmText("OK").show();
                }
            }
        });

        limparButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing replaces this fragment with a new one that carries only the medicine,
                // so every entered value, picked time and photo is dropped.
                CadastroRemedioUtilizadoFragment fragment = new CadastroRemedioUtilizadoFragment();
                fragment.setRemedio(remedio);
                getMainMobileActivity().trocarFragment(fragment, TAG);
            }
        });

        // The two boxes are kept mutually exclusive. Checking one unchecks the other, but both can
        // still end up unchecked, and validation catches that for liquid dosage.
        medidaMlCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    medidaGotasCheckBox.setChecked(false);
                }
            }
        });

        medidaGotasCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    medidaMlCheckBox.setChecked(false);
                }
            }
        });

        // Fills the header text views. Nothing is shown when no medicine was set.
        carregarDadosRemedio();

        // Confirm opens the camera and cancel opens the gallery. Each dismisses the dialog after
        // dispatching its request.
        dialogAddFoto = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("Foto da Remédio")
                .setContentText("Escolha")
                .setConfirmText("CÂMERA")
                .setCancelText("GALERIA")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dispatchTakePictureIntent();
                        sweetAlertDialog.dismiss();
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dispatchOpenGaleryIntent();
                        sweetAlertDialog.dismiss();
                    }
                });

        cardFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAddFoto.show();
            }
        });

        // The slot rows are made in code, not in the layout, so they are rebuilt when the view is
        // recreated with times per day already selected.
        if(periodoToggleSwitch.getCheckedTogglePosition() == 1) {
            atualizarCamposHora(numeroVezesDiaNumberPicker.getValue());
        }

        return view;
    }

    /**
     * The order matters. initRemedioUtilizado must fill the entity before it is saved, and the
     * saved entity is what agendarNotificacoes reads to build the alarms.
     */
    private void processarDadosSalvarOuAtualizar(boolean isAtualizar) {
        // An update first cancels every alarm of the stored schedule, which the save overwrites.
        if(isAtualizar) {
            ListaRemedioUtilizadoFragment.cancelarNotificacao(getContext(), realm.where(RemedioUtilizado.class)
                    .equalTo("codigoBarra", remedio.getCodBarraEan()).findFirst());
        }
        // Copies the widget values into the entity and resets the fields that do not apply to the
        // chosen mode.
        initRemedioUtilizado();
        // Saving before scheduling keeps the stored record and the alarms describing the same
        // schedule.
        salvarRemedioUtilizado();
        // Registers the alarms from the entity just saved, with the ids derived from its barcode.
        agendarNotificacoes(getContext(), remedioUtilizado);
        new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("Sucesso")
                .setContentText("Remédio agendado com sucesso")
                .setConfirmText("OK").show();
        // Moves the main tabs to index 1 when that fragment is found by its tag, then refreshes
        // the list through its static listener.
        MainTabFragment mainTab = (MainTabFragment) getFragmentManager().findFragmentByTag("MainTabFragment");
        if(mainTab!=null) {
            mainTab.trocarAba(1);
        }
        ListaRemedioUtilizadoFragment.remedioUtilizadoListener.atualizarLista();
        // Pops back to the "MainTabFragment" entry. With flag 0 that entry itself stays, leaving
        // this form off the stack.
        getFragmentManager().popBackStack("MainTabFragment", 0);
    }

    /**
     * Returns true only when every rule passes. Each failing rule appends its message and a
     * newline to msg, and checking does not stop at the first failure.
     */
    private Boolean validarCamposObrigatorios(StringBuilder msg) {
        Boolean isOK = true;

        // The quantity is only checked for being non-empty. Its content is stored as typed.
        if (quantidadeEditText.getText() == null || quantidadeEditText.getText().toString().isEmpty()) {
            msg.append("O campo quantidade é obrigatório");
            msg.append("\n");
            isOK = false;
        }

        // In interval mode the start hour must have been picked. It is read from the entity that
        // the start hour listener writes.
        if (periodoToggleSwitch.getCheckedTogglePosition() == 0 && getRemedioUtilizado().getHoraInicioPeriodo() == null) {
            msg.append("Hora início é obrigatório");
            msg.append("\n");
            isOK = false;
        }

        // Non-continuous use needs both dates. A null entity means no date dialog has been
        // confirmed yet.
        if (!usoContinuoASwitch.isChecked()
            && (remedioUtilizado == null || remedioUtilizado.getDataInicio() == null || remedioUtilizado.getDataFim() == null    )) {
            msg.append("Para remédios que não são de uso contínuo é obrigatório uma data de início e fim");
            msg.append("\n");
            isOK = false;
        }

        // The dates are compared with their time of day, because each keeps the clock time from
        // when it was picked.
        if(remedioUtilizado != null && remedioUtilizado.getDataFim() != null
                && remedioUtilizado.getDataInicio() != null
                && (remedioUtilizado.getDataFim().before(remedioUtilizado.getDataInicio()))) {
            msg.append("A data fim deve ser posterior a data de início");
            msg.append("\n");
            isOK = false;
        }

        // In times-per-day mode at least one time is needed. With 3 doses and only 2 times picked,
        // the second message applies.
        if(periodoToggleSwitch.getCheckedTogglePosition() == 1) {
            if(getListaHoraRemedio().isEmpty()) {
                msg.append("Nenhuma hora foi adicionada para tomar o remédio");
                msg.append("\n");
                isOK = false;
            } else if (numeroVezesDiaNumberPicker.getValue() > getListaHoraRemedio().size()) {
                msg.append("Ainda existem horários para tomar o remédio que não foi especificado");
                msg.append("\n");
                isOK = false;
            }
        }

        // Liquid dosage, position 2, needs a unit. initRemedioUtilizado assumes drops whenever mL
        // is unchecked.
        if(dosagemToggleSwitch.getCheckedTogglePosition() == 2) {
            if(!medidaGotasCheckBox.isChecked() && !medidaMlCheckBox.isChecked()) {
                msg.append("Na dosagem liquida, escolha se a dosagem é em gotas ou mL");
                msg.append("\n");
                isOK = false;
            }
        }

        return isOK;
    }

    /**
     * Also schedules the alarms of a card's play.
     */
    public static void agendarNotificacoes(Context context, RemedioUtilizado remedioUtilizado) {
        // One Intent is reused for every alarm. ID_NOTIFICACAO is overwritten before each
        // schedule, so it must stay set right before those calls.
        Intent intent = new Intent("br.com.melbetor.dr.remedio.LEMBRETE_REMEDIO");
        // These extras describe the medicine to whoever receives the alarm broadcast, and they are
        // the same for every alarm of this schedule.
        intent.putExtra("COD_BARRA_REMEDIO", remedioUtilizado.getCodigoBarra());
        intent.putExtra("NOME_REMEDIO", remedioUtilizado.getNome());
        intent.putExtra("DOSAGEM", remedioUtilizado.getDosagemFormatado());
        intent.putExtra("DESCRICAO_UTILIZACAO", remedioUtilizado.getDescricaoUtilizacao());
        intent.putExtra("DETALHE_UTILIZACAO", remedioUtilizado.getDetalheUtilizacao());

        // The dates are sent only for non-continuous schedules. Saving continuous use clears both,
        // and validation requires both otherwise.
        if(remedioUtilizado.getDataInicio() != null) {
            intent.putExtra("DATA_INICIO", Util.formatarData(remedioUtilizado.getDataInicio(), "dd/MM/yyyy"));
            intent.putExtra("DATA_FIM", Util.formatarData(remedioUtilizado.getDataFim(), "dd/MM/yyyy"));
        }

        // The barcode text is parsed as a long and cut to an int, and that is the base alarm id.
        // For a barcode of "123", the interval mode uses id 123.
        Integer idNotificacao = Long.valueOf(remedioUtilizado.getCodigoBarra().trim()).intValue();

        // Interval mode registers a single repeating alarm starting at the stored start hour.
        if(remedioUtilizado.getPeriodo().equals("HR")) {
            Calendar horaAtual = Calendar.getInstance();
            Calendar horaInicio = Calendar.getInstance();
            horaInicio.setTime(remedioUtilizado.getHoraInicioPeriodo());

            // A start hour already past today moves to tomorrow. With a start of 08:00 seen at
            // 10:00, the first alarm is 08:00 next day, and an 8-hour period repeats every 8 ×
            // 3,600,000 = 28,800,000 ms.
            if(horaAtual.getTime().after(horaInicio.getTime())) {
                horaInicio.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Calcula o tempo entre um Hora e outra
            long intervalo = AlarmManager.INTERVAL_HOUR * remedioUtilizado.getHorasPeriodo();

            intent.putExtra("ID_NOTIFICACAO", idNotificacao);

            AlarmUtil.agendarRepetir(context, intent, idNotificacao
                    , horaInicio.getTimeInMillis(), intervalo);
        } else {
            int idComplementar = 0;
            // Times-per-day mode registers one alarm per stored hour, each moved to the next day
            // when already past.
            for (HorasRemedio hora: remedioUtilizado.getHorasRemedio()) {
                Calendar horaAtual = Calendar.getInstance();
                Calendar horaRemedio = Calendar.getInstance();
                horaRemedio.setTime(hora.getHora());

                if(horaAtual.getTime().after(horaRemedio.getTime())) {
                    horaRemedio.add(Calendar.DAY_OF_MONTH, 1);
                }

                // The ids are consecutive from the base, so three stored hours for barcode "123"
                // use 123, 124 and 125. A cancel has to walk the same range.
                intent.putExtra("ID_NOTIFICACAO", idNotificacao + idComplementar);

                // Each "FR" hour repeats daily.
                AlarmUtil.agendarRepetir(context, intent, idNotificacao + idComplementar
                        , horaRemedio.getTimeInMillis(), AlarmManager.INTERVAL_DAY);

                idComplementar++;
            }
        }
    }

    /**
     * Writes the whole entity in one transaction. copyToRealmOrUpdate overwrites a stored object
     * with the same primary key instead of adding a second one.
     */
    private void salvarRemedioUtilizado() {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(remedioUtilizado);
            realm.commitTransaction();
    }

    /**
     * Reuses the entity the listeners have been filling, so the start hour and dates picked
     * earlier are kept. The widget values are copied in here.
     */
    private void initRemedioUtilizado() {
        if(this.remedioUtilizado == null) {
            this.remedioUtilizado = new RemedioUtilizado();
        }

        // Descriptive fields come from the medicine DTO, so getRemedio must not be null by the
        // time of saving.
        remedioUtilizado.setNome(getRemedio().getProduto());
        remedioUtilizado.setClasseTeraupetica(getRemedio().getClasseTerapeutica());
        remedioUtilizado.setDescricao(getRemedio().getApresentacao());
        remedioUtilizado.setLaboratorio(getRemedio().getLaboratorio());
        remedioUtilizado.setPrincipioAtivo(getRemedio().getPrincipioAtivo());
        remedioUtilizado.setCodigoBarra(getRemedio().getCodBarraEan());
        // Both mode counters are copied first. The period switch below then nulls the one that
        // does not apply.
        remedioUtilizado.setQuantidade(quantidadeEditText.getText().toString());
        remedioUtilizado.setHorasPeriodo(numeroHorasNumberPicker.getValue());
        remedioUtilizado.setQtdVezesDias(numeroVezesDiaNumberPicker.getValue());
        remedioUtilizado.setFavorito(true);
        remedioUtilizado.setFotoRemedioBase64(fotoRemedioBase64);

        // A new hour list replaces the old one only when times were picked. Otherwise the entity
        // keeps whatever list it already held.
        if (!getListaHoraRemedio().isEmpty()) {
            RealmList<HorasRemedio> listaHoraRemedio = new RealmList<>();

            for (Date hora : getListaHoraRemedio()) {
                HorasRemedio horasRemedio = new HorasRemedio();
                horasRemedio.setHora(hora);
                horasRemedio.setRemedioUtilizado(remedioUtilizado);
                listaHoraRemedio.add(horasRemedio);
            }
            remedioUtilizado.setHorasRemedio(listaHoraRemedio);
        }

        // Position 0 stores "HR" and drops the daily count. Any other position stores "FR" and
        // drops both the interval and the start hour.
        switch (periodoToggleSwitch.getCheckedTogglePosition()) {
            case 0:
                remedioUtilizado.setPeriodo("HR");
                remedioUtilizado.setQtdVezesDias(null);
                break;
            default:
                remedioUtilizado.setPeriodo("FR");
                remedioUtilizado.setHorasPeriodo(null);
                remedioUtilizado.setHoraInicioPeriodo(null);
                break;
        }

        // The dosage type code follows the toggle position, and the mL and drop flags are set only
        // for position 2.
        switch (dosagemToggleSwitch.getCheckedTogglePosition()) {
            case 0:
                remedioUtilizado.setTipoDosagem("COM");
                remedioUtilizado.setMl(false);
                remedioUtilizado.setGota(false);
                break;
            case 1:
                remedioUtilizado.setTipoDosagem("CAP");
                remedioUtilizado.setMl(false);
                remedioUtilizado.setGota(false);
                break;
            case 2:
                remedioUtilizado.setTipoDosagem("LIQ");
                // mL wins when checked. Otherwise drops are set, which validation guarantees was
                // actually chosen.
                if(medidaMlCheckBox.isChecked()) {
                    remedioUtilizado.setMl(true);
                    remedioUtilizado.setGota(false);
                } else {
                    remedioUtilizado.setGota(true);
                    remedioUtilizado.setMl(false);
                }
                break;
        }

        // Continuous use clears any dates picked earlier, so a schedule switched back to
        // continuous stores none.
        if(usoContinuoASwitch.isChecked()) {
            remedioUtilizado.setDataInicio(null);
            remedioUtilizado.setDataFim(null);
            remedioUtilizado.setUsoContinuo(true);
        } else {
            remedioUtilizado.setUsoContinuo(false);
        }

        // Stores the alarm switch and the status code on every save, including updates.
        remedioUtilizado.setTocarAlarme(tocarAlarmeCheck.isChecked());
        remedioUtilizado.setStatus("I");
    }

    /**
     * Reads through the getter but then uses the field directly. Both refer to the same medicine.
     */
    private void carregarDadosRemedio() {
        if(getRemedio() != null) {
            nomeProdutoTextView.setText(remedio.getProduto());
            principioAtivoTextView.setText(remedio.getPrincipioAtivo());
            descricaoTextView.setText(remedio.getApresentacao());
            classeTextView.setText(remedio.getClasseTerapeutica());
            laboratorioTextView.setText(remedio.getLaboratorio());
        }
    }

    /**
     * Re-applies the visibility that depends on the switch and toggle, since with a retained
     * instance and restored widget state the layout defaults may not match them.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(usoContinuoASwitch.isChecked()) {
            layoutDataInicioFim.setVisibility(View.GONE);
        } else {
            layoutDataInicioFim.setVisibility(View.VISIBLE);
        }

        if(periodoToggleSwitch.getCheckedTogglePosition() == 0) {
            layoutEmHoras.setVisibility(View.VISIBLE);
            layoutEmFracao.setVisibility(View.GONE);
        } else {
            layoutEmHoras.setVisibility(View.GONE);
            layoutEmFracao.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Replaces every slot row with qtdCampos new ones, each a label and a clock icon. It also
     * discards the picked times, so the list always matches rows that have not been filled yet.
     */
    private void atualizarCamposHora(int qtdCampos) {
        layoutVezesHoraDia.removeAllViews();

        // Nulling the list makes getListaHoraRemedio create a fresh empty one on its next call.
        setListaHoraRemedio(null);

        // 8 dp for the text and 33 dp for the icon, converted to pixels for the current screen
        // density.
        float textoTamanho = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        float imgTamanho = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getResources().getDisplayMetrics());

        // Rows are numbered from 1, so for 3 doses the labels read "1˚ horário: " through "3˚
        // horário: ".
        for (int i = 1; i <= qtdCampos; i++) {
            final int id = i;
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams parametrosTexto = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parametrosTexto.setMargins(0, 10, 0, 10);
            linearLayout.setLayoutParams(parametrosTexto);

            TextView textView = new TextView(getContext());
            textView.setText(i + "˚ horário: ");
            // The label id is ten times the slot number and the icon id is the slot number, so
            // slot 2 gives 20 and 2. The time listener finds both again by these ids.
            textView.setId(id * 10);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            textView.setTextSize(textoTamanho);

            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.mipmap.ic_tempo);
            // The slot number as id is what ties the click back to this row.
            imageView.setId(id);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembers which row opened the shared dialog. The listener reads these two
                    // ids when the time is confirmed.
                    idTextoHoraSelecionado = v.getId() * 10;
                    idImgHoraSelecionado = id;
                    horaRemedioDialog.show(getFragmentManager(), "HORA_REMEDIO_DIALOG");
                }
            });
            LinearLayout.LayoutParams imgParametros = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);
            // The icon's weight is set, but its fixed width and height of 33 dp are what size it.
            imgParametros.width = (int)imgTamanho;
            imgParametros.height  = (int)imgTamanho;
            imageView.setLayoutParams(imgParametros);

            linearLayout.addView(textView);
            linearLayout.addView(imageView);

            layoutVezesHoraDia.addView(linearLayout);
        }
    }

    /**
     * Builds the start hour for interval mode on today's date with the picked hour and minute. The
     * seconds are left at the current clock value.
     */
    public RadialTimePickerDialogFragment.OnTimeSetListener getHoraInicioListener() {
        return new RadialTimePickerDialogFragment.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
                Calendar horaInicio  = Calendar.getInstance();
                horaInicio.set(Calendar.HOUR_OF_DAY, hourOfDay);
                horaInicio.set(Calendar.MINUTE, minute);
                getRemedioUtilizado().setHoraInicioPeriodo(horaInicio.getTime());
                // Hour and minute are printed without padding, so 8 and 5 show as "8:5 h".
                labelHoraInicioTextView.setText(Html.fromHtml(getString(R.string.label_hora_inicio)
                        + " <b>"+ hourOfDay + ":" + minute + " h " +"</b>"));
            }
        };
    }

    /**
     * Adds the picked time to the list and marks it on the row that opened the dialog. The icon is
     * then hidden, so each row can be filled only once until the rows are rebuilt.
     */
    public RadialTimePickerDialogFragment.OnTimeSetListener getHoraRemedioListener() {
        return new RadialTimePickerDialogFragment.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {

                Calendar hora  = Calendar.getInstance();
                hora.set(Calendar.HOUR_OF_DAY, hourOfDay);
                hora.set(Calendar.MINUTE, minute);
                // The time is appended in the order chosen, not in row order. Only the count
                // matters to validation.
                getListaHoraRemedio().add(hora.getTime());

                // The ids stored by the row's click listener find the label and icon inside this
                // fragment's view.
                TextView textoHoraTextView = getView().findViewById(idTextoHoraSelecionado);
                ImageView imgHoraImageView = getView().findViewById(idImgHoraSelecionado);

                String textoLabel = textoHoraTextView.getText().toString();
                textoHoraTextView.setText(Html.fromHtml( textoLabel + " <b>" + hourOfDay + ":"+ minute + " h " +"</b>"));
                // INVISIBLE keeps the icon's space, so the row layout does not shift.
                imgHoraImageView.setVisibility(View.INVISIBLE);

            }
        };
    }

    /**
     * Builds the start date from the picked day, month and year. It keeps the current time of day,
     * which the end-date comparison also takes into account.
     */
    public  CalendarDatePickerDialogFragment.OnDateSetListener getDataInicioListener() {
        return new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {

                // Starts from now and overwrites only the date fields, so the hour, minute and
                // second are those at the moment of picking.
                Calendar dataInicio = Calendar.getInstance();
                dataInicio.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                dataInicio.set(Calendar.MONTH, monthOfYear);
                dataInicio.set(Calendar.YEAR, year);
                getRemedioUtilizado().setDataInicio(dataInicio.getTime());

                // monthOfYear começa em zero
                labelDataInicioTextView.setText(Html.fromHtml(getString(R.string.label_data_inicio)
                        + "  <b>" + dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + "</b>"));
            }
        };
    }

    /**
     * Same construction for the end date. Validation rejects an end earlier than the start.
     */
    public CalendarDatePickerDialogFragment.OnDateSetListener getDataFimListener() {
        return new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                Calendar dataFim = Calendar.getInstance();
                dataFim.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                dataFim.set(Calendar.MONTH, monthOfYear);
                dataFim.set(Calendar.YEAR, year);
                getRemedioUtilizado().setDataFim(dataFim.getTime());

                // monthOfYear começa em zero
                labelDataFimTextView.setText(Html.fromHtml(getString(R.string.label_data_fim)
                        + " <b>" + dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + "</b>"));
            }
        };
    }

    /**
     * Creates the list on demand, so callers never see null even after atualizarCamposHora has
     * cleared it.
     */
    public List<Date> getListaHoraRemedio() {
        if(this.listaHoraRemedio == null) {
            this.listaHoraRemedio = new ArrayList<>();
        }
        return listaHoraRemedio;
    }

    public void setListaHoraRemedio(List<Date> listaHoraRemedio) {
        this.listaHoraRemedio = listaHoraRemedio;
    }

    public RemedioDTO.RemedioRetornoDTO getRemedio() {
        return remedio;
    }

    public void setRemedio(RemedioDTO.RemedioRetornoDTO remedio) {
        this.remedio = remedio;
    }

    /**
     * Creates the entity on first access. The listeners and validation can then write to or read
     * it before initRemedioUtilizado runs.
     */
    public RemedioUtilizado getRemedioUtilizado() {
        if (this.remedioUtilizado==null) {
            this.remedioUtilizado = new RemedioUtilizado();
        }
        return this.remedioUtilizado;
    }

    public void setRemedioUtilizado(RemedioUtilizado remedioUtilizado) {
        this.remedioUtilizado = remedioUtilizado;
    }

    /**
     * Opens the camera only when some activity can handle the capture intent. Request code 100 is
     * also the code onActivityResult uses to tell a camera result apart.
     */
    protected void iniciarCameraFoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a resolved handler, nothing is started and no result arrives.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, 100);
        }
    }

    /**
     * Launches the camera once the camera permission check with request code 100 passes.
     */
    protected void dispatchTakePictureIntent() {
        if (verificarAcessoFuncionalidade(100, Manifest.permission.CAMERA)){
            iniciarCameraFoto();
        }
    }

    /**
     * Picks from the external image store with request code 200.
     */
    protected void iniciarGaleriaFoto() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 200);
    }

    /**
     * The gallery path checks both storage permissions under request code 200 before launching.
     */
    protected void dispatchOpenGaleryIntent() {
        String[] permissoes = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (verificarAcessoFuncionalidade(200, permissoes)){
            iniciarGaleriaFoto();
        }
    }

    /**
     * Routes the permission result by the request code used in the two dispatch methods. 100 leads
     * back to the camera and 200 to the gallery, each run on the UI thread.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode == 100 && !isPermissaoOk(grantResults)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iniciarCameraFoto();
                }
            });
        }

        if(requestCode == 200 && !isPermissaoOk(grantResults)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iniciarGaleriaFoto();
                }
            });
        }
    }

    /**
     * Both branches turn the image into Base64 PNG for storage and show it in the photo card. A
     * cancelled pick or missing data leaves the current photo untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A capture intent with no output location returns a small bitmap in the "data"
                // extra, and that bitmap is what gets stored.
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                fotoRemedioBase64 = Util.BitmapToBase64(imageBitmap, Bitmap.CompressFormat.PNG, 100);
                fotoRemedioImageView.setImageBitmap(imageBitmap);
                fotoRemedioImageView.setVisibility(View.VISIBLE);
            }
        }

        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A gallery image that cannot be decoded is ignored.
                Bitmap imagemRemedio = Util.decodificarImagem(getActivity(), data.getData());
                if (imagemRemedio == null) {
                    return;
                }
                // The image is scaled to exactly 300 by 200 pixels without keeping its aspect
                // ratio, which bounds the size of the stored string.
                imagemRemedio = Bitmap.createScaledBitmap(imagemRemedio,300, 200, false);
                fotoRemedioBase64 = Util.BitmapToBase64(imagemRemedio, Bitmap.CompressFormat.PNG, 100);
                fotoRemedioImageView.setImageBitmap(imagemRemedio);
                fotoRemedioImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves what is needed to rebuild the form. The entity and medicine are stored as
     * Serializable, and the picked times as strings in the same pattern onCreateView parses.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("remedio", remedio);
        outState.putSerializable("remedioUtilizado", remedioUtilizado);
        // An empty list is still written when no times exist, so the restore always finds the key.
        ArrayList<String> listaHoraStr = new ArrayList<>();
        if(listaHoraRemedio != null) {
            for (Date date:listaHoraRemedio) {
                listaHoraStr.add(Util.formatarData(date, "dd/MM/yyyy HH:mm:ss"));
            }
        }
        outState.putStringArrayList("listaHoraRemedio", listaHoraStr);
    }
}
